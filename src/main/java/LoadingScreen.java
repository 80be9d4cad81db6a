/*
 * Drives loading as a state machine in which each step() call does one stage and moves state on,
 * so the caller must keep calling it. The stages build a list of sprite commands, run it over
 * three calls, pause, ask Game.connection for the world, and wait for the static loaded flag to be
 * set. The last stage starts the game and requests bag and quest data. paint() shows a text picked
 * at random by init() and a bar whose fill follows state.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
   public static boolean fromMenu = false;
   private int state = 0;
   public static boolean loaded;
   public static boolean ready = false;
   private static int level;

   /**
    * A LoadCallback is created only when Game.connection is unset, so an existing connection is
    * kept.
    */
   public LoadingScreen() {
      if (Game.connection == null) {
         Game.connection = new LoadCallback();
      }

      Game.loadAssets();
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (InterruptedException ex) {
         ex.toString();
         ex.printStackTrace();
      }

   }

   public final void init() {
      SoundManager.stopAll();
      SpriteCache.clearCache();
      SpriteCache.releaseSprite(8);
      // Coming from the menu skips stage 0 and its Game.beginSetup call.
      this.state = fromMenu ? 1 : 0;
      Settings.showIntro = false;
      Game.resetState();
      Game.gameState = 3;
      // Picked once per load, so paint() shows the same text on every frame.
      level = Game.randomInt(1, 78);
   }

   public final void step() {
      try {
         switch(this.state) {
         case 0:
            Game.beginSetup();
            this.state = 1;
            return;
         case 1:
            SpriteCache.clearCommands();
            Game.prepareScene();
            SpriteCache.addCommand(Game.startCommand);
            Game.loadIndex = 0;
            SpriteCache.releaseUnlisted(84, 287);
            this.state = 2;
            return;
         case 2:
            Game.loadIndex = 0;
            this.state = 7;
            return;
         default:
            break;
         case 7:
            // Stages 7 and 8 each run half the commands, rounded down, and stage 9 runs the rest,
            // so an odd count is still covered; 7 commands run as 3, 3 and 1 over three steps.
            for(int i = 0; i < SpriteCache.getCommandCount() / 2; ++i) {
               SpriteCache.runCommand(false, Game.loadIndex++);
            }

            this.state = 8;
            return;
         case 8:
            for(int i = 0; i < SpriteCache.getCommandCount() / 2; ++i) {
               SpriteCache.runCommand(false, Game.loadIndex++);
            }

            this.state = 9;
            return;
         case 9:
            while(Game.loadIndex < SpriteCache.getCommandCount()) {
               SpriteCache.runCommand(false, Game.loadIndex++);
            }

            Game.finishLoading();
            this.state = 10;
            return;
         case 10:
            GameBase.pump();
            Thread.yield();
            Thread.sleep(1000L);
            this.state = 11;
            return;
         case 11:
            loaded = false;
            if (Game.connection != null) {
               Game.connection.requestWorld();
            }

            this.state = 12;
            return;
         case 12:
            // State stays 12, and this stage repeats, until loaded is set true elsewhere.
            if (loaded) {
               this.state = 13;
            }
            break;
         case 13:
            Game.goBack();
            Game.gameState = 3;
            Game.setState(22);
            Game.startGame();
            MainMenu.autoSave = true;
            Game.connection.requestBag();
            Game.connection.requestQuests();
            Game.connection.endLoad();
         }
      } catch (Exception ex) {
         // An exception leaves state unchanged, so the next step() retries the same stage.
         StringUtil.log("loadErr at" + this.state + " " + ex.toString());
      }

   }

   public final void paint(Graphics graphics) {
      UiRenderer.drawBackdrop(graphics, true);
      TextDraw.setColors(graphics, -4426732, -13032703, 4);
      String message = Game.getText(608) + Game.getText(4, level);
      TextLayout.drawTextLines(graphics, message, TextLayout.wrapLines(message, 146), 47, 50, 0, -1, 0, false);
      // Texts 46 to 48 also draw an item icon with a fixed id for each.
      if (level >= 46 && level <= 48) {
         int contactId = 0;
         switch(level) {
         case 46:
            contactId = 296;
            break;
         case 47:
            contactId = 298;
            break;
         case 48:
            contactId = 284;
         }

         ContactEntry.drawItemIcon(graphics, 111, 120, contactId, 0, 1, false, false, 0);
      }

      TextDraw.setColors(graphics, 16179625, -5868702, -1);
      TextDraw.drawText(graphics, Game.getText(609), 120, 213 - 10, 1);
      // progress bar: 13 load states
      Game.uiSprites.drawSlider(0, this.state * (Game.uiSprites.getFrameCount(0) - 1) / 13, 120, 213);
   }
}
