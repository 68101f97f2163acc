/*
 * Checks the dialogs the server can open. These are the action menu, built from objects underfoot
 * plus entries the server adds and removes; choices shown as a list or as long text; a picture
 * scrolled by arrow keys; mail listed newest first and deleted; and a form whose fields are sent
 * together. Each dialog is answered through Midlet.expectInfo, which closes the server's info with
 * OK and waits for one more type-19 message.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DialogTest {
  @Test
  public void theActionMenuHoldsTheObjectsUnderfootAndTheServersEntries() throws Exception {
    Midlet.enter(true, "nina", "pass1");
    // The test expects these three commands to leave three entries, with Сумка first.
    Midlet.waitFor("the entries", () -> Main.game.menuItems.size() == 3);
    CityServer.command("menu 6 Осмотреться вокруг");
    CityServer.command("menu 1 Сумка");
    CityServer.command("menu 12");
    Midlet.waitFor("the changes", () -> Main.game.menuItems.size() == 3
        && ((Object[]) Main.game.menuItems.elementAt(0))[1].equals("Сумка"));
    Midlet.key(Midlet.FIRE);
    // Five lines: the two object entries come ahead of the three server entries.
    assertEquals("Использовать\nДоска объявлений\nСумка\nОсмотреться вокруг\nПожать руку\n", Midlet.lines());
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.expectInfo("Объект", "Доска объявлений");

    // Four DOWNs reach the last entry, whose submenu lists the nearby player Прохожий.
    Midlet.key(Midlet.FIRE, Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    assertEquals("Прохожий\n", Midlet.lines());
    Midlet.key(Midlet.FIRE);
    Midlet.expectInfo("Меню", "Пожать руку с игроком Прохожий");

    // With entries 1, 6 and 9 removed and the player moved off the objects, no Integer-keyed entry
    // should remain. FIRE then adds the empty-menu line to chat and leaves mode 0 instead of
    // opening a menu.
    for (String entry : new String[] {"menu 1", "menu 6", "menu 9"}) {
      CityServer.command(entry);
    }
    Midlet.hold(Midlet.UP, () -> GameScreen.world.player.pixelX >= 48);
    Midlet.waitFor("no entries",
        () -> Main.game.menuItems.stream().noneMatch(item -> ((Object[]) item)[0] instanceof Integer));
    Midlet.key(Midlet.FIRE);
    assertEquals(0, Main.game.mode);
    assertTrue(Midlet.chat().endsWith("Меню пустое\n"));
    Midlet.leave();
  }

  @Test
  public void choicesInBothFormsAnswerWithTheChosenLine() throws Exception {
    Midlet.enter(true, "olga", "pass1");
    CityServer.command("choice Погода|Солнце|Дождь");
    // A short question opens menu mode 1 listing the answers. A long one opens mode 2 with the
    // question as text under the title Выбор, where FIRE picks the first answer.
    Midlet.waitFor("the choice", () -> Main.game.mode == 3 && Main.game.menu.mode == 1);
    assertEquals("Солнце\nДождь\n", Midlet.lines());
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.expectInfo("Выбор", "Вы выбрали: Дождь");

    CityServer.command("choice Какая сегодня погода в городе?|Солнце|Дождь");
    Midlet.waitFor("the long choice", () -> Main.game.mode == 3 && Main.game.menu.mode == 2);
    assertEquals("Выбор", Main.game.menu.title);
    assertTrue(Midlet.lines().startsWith("Какая сегодня погода"));
    Midlet.key(Midlet.FIRE);
    Midlet.expectInfo("Выбор", "Вы выбрали: Солнце");
    Midlet.leave();
  }

  @Test
  public void aPictureMovesWithTheArrowKeys() throws Exception {
    Midlet.enter(true, "petr", "pass1");
    CityServer.command("picture Город");
    Midlet.waitFor("the picture", () -> Main.game.mode == 3 && Main.game.menu.mode == TextDialog.MODE_PICTURE);
    assertEquals(200, Main.game.menu.pictureImage.getWidth());
    Midlet.key(Midlet.RIGHT, Midlet.DOWN, Midlet.DOWN);
    // The test expects one RIGHT and two DOWNs to leave the picture at firstLine 5 with
    // firstLineOffset 10.
    assertEquals(5, Main.game.menu.firstLine);
    assertEquals(10, Main.game.menu.firstLineOffset);
    Midlet.key(Midlet.FIRE);
    // OK on a picture sends one type-19 message, which the server counts.
    Midlet.waitFor("the picture's OK", () -> Midlet.server().received[19] == 1);
    Midlet.leave();
  }

  @Test
  public void mailIsListedNewestFirstReadAndDeleted() throws Exception {
    Midlet.enter(true, "rita", "pass1");
    CityServer.command("mail Привет|Первое письмо");
    CityServer.command("mail Новости|Второе письмо");
    Midlet.waitFor("the mail", () -> Main.game.mailList.size() == 2);
    Midlet.key(Midlet.LEFT_SOFT, Midlet.UP, Midlet.FIRE);
    assertEquals("Почта", Main.game.menu.title);
    // Mail is listed newest first, so the second letter heads the list.
    assertEquals("Второе письмо\nПервое письмо\n", Midlet.lines());
    Midlet.key(Midlet.FIRE);
    assertEquals("Новости\nВторое письмо\n", Midlet.lines());
    // LEFT_SOFT on an open letter deletes it: the server receives a type-32 message and one letter
    // remains.
    Midlet.key(Midlet.LEFT_SOFT);
    Midlet.waitFor("the deletion", () -> Midlet.server().received[32] == 1);
    assertEquals(1, Main.game.mailList.size());
    assertEquals("Первое письмо", ((Object[]) Main.game.mailList.elementAt(0))[2]);
    Midlet.leave();
  }

  @Test
  public void aFormTakesEachFieldAndSendsThemAll() throws Exception {
    Midlet.enter(true, "sasha", "pass1");
    CityServer.command("form Анкета|Имя|Город");
    // A form is mode 13. Each field is filled through its own text box, and RIGHT_SOFT sends all
    // of them at once.
    Midlet.waitFor("the form", () -> Main.game.mode == 13);
    assertEquals("Имя: \nГород: \n", Midlet.lines());
    Midlet.key(Midlet.FIRE);
    Midlet.type("Саша");
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.type("Тверь");
    assertEquals("Имя: Саша\nГород: Тверь\n", Midlet.lines());
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.expectInfo("Анкета", "Получено: Имя: Саша, Город: Тверь");
    Midlet.leave();
  }
}
