/*
 * Launching shows the login screen with the test build's version text, and pressing 로그인 with both
 * fields empty raises the fill-in toast.
 */
package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends Screen {
    @Test public void launchShowsLoginAndRefusesEmptyFields() throws Exception {
        launch();
        assertTrue(shown().contains("v0.3.14-test"));
        assertTrue(shown().contains("로그인"));
        click("로그인");
        assertEquals("이메일과 비밀번호를 입력해 주세요.", toast());
    }
}
