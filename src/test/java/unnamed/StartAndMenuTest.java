package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

public class StartAndMenuTest extends GameHarness {

   @AfterClass
   public static void stop() {
      stopMidlet();
   }

   @Test
   public void startReachesTheMainMenuWithContinueOff() throws Exception {
      freshStart(1);
      assertSame(StringTable.mainMenuItems, game.menuItems);
      assertEquals("0", StringTable.mainMenuItems[1][2]);
      press(DOWN);
      assertEquals(2, DotcGameCanvas.menuCursor);
   }
}
