/*
 * Checks the main menu without a server. Help opens as screen state 5 and returns to state 1 with
 * the cursor still on its entry. The login and registration forms show each field as typed, with
 * the password masked and typed into a password-constrained text box.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MenuTest {
  @Test
  public void helpShowsItsTextAndGoesBack() {
    Midlet.start();
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    assertEquals(5, Main.game.screenState);
    assertEquals("Помощь", Main.game.menu.title);
    assertTrue(Midlet.lines().startsWith("Добро пожаловать в CellCity."));
    Midlet.key(Midlet.LEFT_SOFT);
    assertEquals(1, Main.game.screenState);
    // cursorLine 4 is the help entry, the fifth line, so going back keeps the cursor where it was.
    assertEquals(4, Main.game.menu.cursorLine);
  }

  @Test
  public void loginAndRegistrationFormsTakeEachField() {
    Midlet.start();
    Midlet.key(Midlet.FIRE);
    assertEquals("Вход", Main.game.menu.title);
    Midlet.key(Midlet.FIRE);
    Midlet.type("alice");
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.waitFor("the password box", () -> Main.display.getCurrent() instanceof TextBox);
    assertEquals(TextField.PASSWORD, ((TextBox) Main.display.getCurrent()).getConstraints());
    Midlet.type("secret");
    assertEquals("Логин: alice\nПароль: ******\n", Midlet.lines());

    // The registration form keeps the login and password already typed into the login form.
    Midlet.key(Midlet.LEFT_SOFT, Midlet.DOWN, Midlet.FIRE);
    assertEquals("Регистрация", Main.game.menu.title);
    // FIRE on the Пол line opens no text box, and the expected text shows it as ж; the loop then
    // fills the last three fields.
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    Midlet.type("Alice");
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    for (String field : new String[] {"+100", "a@b.example", "123"}) {
      Midlet.key(Midlet.DOWN, Midlet.FIRE);
      Midlet.type(field);
    }
    assertEquals("Логин: alice\nПароль: ******\nНик: Alice\nПол: ж\nМоб.телефон: +100\n"
        + "E-mail: a@b.example\nICQ: 123\n", Midlet.lines());
    Midlet.key(Midlet.LEFT_SOFT);
    assertEquals(1, Main.game.screenState);
  }
}
