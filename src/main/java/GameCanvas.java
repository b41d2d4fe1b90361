/*
 * Runs the game as a full-screen canvas with its own loop thread, and routes key presses, painting
 * and per-tick updates by the shared integer Screen.state. States 0 and 1 show a timed loading
 * screen, 2 and 3 the main menu, 4 to 8 menu subscreens handled by GameState, and 47 a notice over
 * the battle view; keyPressed and run hand other states to the BattleCanvas controller, as paint
 * does after its switch. The run loop updates the current state unless paused, repaints, then
 * sleeps Screen.frameDelay milliseconds. The sound settings are snapshotted into
 * Screen.savedSettings so that syncSound can compare against them and start or stop the looping
 * MIDI player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Resource number of the current track; run and syncSound build the path "/" + musicId +
     * ".mid" from it, so 10120003 gives "/10120003.mid".
     */
    public static int musicId;
    public MainMenuScreen menuScreen;
    public BattleCanvas controller;
    public Font font;
    public int storyMusicId = 10120002;
    public int stageMusicId = 10120007;
    public int menuMusicId = 10120003;
    public int chapterMusicId = 10120001;
    public GameState gameState;
    public Image[] images;
    /**
     * Number of loading ticks before loadImages reports that loading time is over; loadTicks
     * counts up to it from 0 and also drives the blink in drawLoading.
     */
    public int maxLoadTicks = 50;
    public int loadTicks = 0;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, run skips the state update but
     * still repaints and sleeps.
     */
    public boolean paused;
    public ResourceLoader resourceLoader;
    public Thread gameThread;
    public Player player;
    /**
     * Last key passed to keyPressed; states 4 to 6 forward this field to GameState instead of the
     * parameter, which holds the same value.
     */
    public int keyCode;

    public GameCanvas() {
        super.setFullScreenMode(true);

        Screen.volume = 127;
        Screen.state = 0;

        this.resourceLoader = new ResourceLoader();
        this.menuScreen = new MainMenuScreen(Screen.width, Screen.height);
        this.gameState = new GameState();
        this.controller = new BattleCanvas(this);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        GameCanvas.musicId = this.menuMusicId;
        // Snapshot the starting settings, so that the first syncSound compares against the values
        // in force at start.
        copySoundSettings(true);

        // The loop thread starts last, so every field that run and paint use is already set before
        // the first tick.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Dispatches each press by Screen.state: menu results change Screen.state and
     * GameState.screenId, subscreens pass the key to gameState first and then check for leaving
     * keys, and any state without a case, 0 and 1 included, goes to controller.onKey.
     */
    public final void keyPressed(int keyCode) {
        this.keyCode = keyCode;

        switch (Screen.state) {
            case 0:
            case 1:
            default:
                this.controller.onKey(keyCode);
                break;
            case 2:
                // The first key in state 2 goes to the menu and then switches to the interactive
                // menu state 3 with a 40 ms frame delay.
                this.menuScreen.handleKey(keyCode);
                Screen.state = 3;
                Screen.frameDelay = 40;
                break;
            case 3:
                // Menu results 1 to 4 open states 7, 4, 5 and 6 with screen ids 8, 3, 4 and 5;
                // result 5 ends the MIDlet. enterScreen runs after any result, including results
                // with no case here.
                switch (this.menuScreen.handleKey(keyCode)) {
                    case 1:
                        Screen.state = 7;
                        GameState.screenId = 8;
                        break;
                    case 2:
                        Screen.state = 4;
                        GameState.screenId = 3;
                        break;
                    case 3:
                        Screen.state = 5;
                        GameState.screenId = 4;
                        break;
                    case 4:
                        Screen.state = 6;
                        GameState.screenId = 5;
                        break;
                    case 5:
                        GameMIDlet.instance.notifyDestroyed();
                        break;
                }
                this.gameState.enterScreen();
                break;
            case 4:
                this.gameState.onKey(this.keyCode);
                // Key -7 leaves this screen and restores GameState.soundSettings from the
                // snapshot, dropping the edits; -5, -6 and KEY_NUM5 keep the edits and apply them
                // through syncSound. Other keys stay on the screen.
                if (keyCode != -7) {
                    if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
                        syncSound();
                        Screen.state = 3;
                    }
                } else {
                    Screen.state = 3;
                    copySoundSettings(false);
                }
                break;
            case 5:
                this.gameState.onKey(this.keyCode);
                // Key -7 drops gameState.dialog and returns to the menu; other keys stay here.
                if (keyCode == -7) {
                    this.gameState.dialog = null;
                    Screen.state = 3;
                }
                break;
            case 6:
                this.gameState.onKey(this.keyCode);
                if (keyCode == -7) {
                    this.gameState.dialog = null;
                    Screen.state = 3;
                }
                break;
            case 7:
                this.gameState.onKey(keyCode);
                switch (keyCode) {
                    case -7:
                        Screen.state = 3;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // menuIndex 0 starts at stage 0 by switching to load state 9 with
                        // loadTarget 1 and volume 16. For menuIndex 1, a recordStatus of 2 for
                        // "saveMW" shows the state-47 notice, and any other status resets
                        // saveStore and loads with loadTarget 2. Other indexes do nothing.
                        switch (this.gameState.menuIndex) {
                            case 0:
                                Screen.stage = 0;
                                Screen.state = 9;
                                Screen.loadTarget = 1;
                                Screen.volume = 16;
                                break;
                            case 1:
                                if (this.controller.saveStore.recordStatus("saveMW") == 2) {
                                    Screen.state = 47;
                                } else {
                                    this.controller.saveStore.reset();
                                    Screen.state = 9;
                                    Screen.loadTarget = 2;
                                }
                                break;
                        }
                }
                break;
            case 8:
                this.gameState.onKey(keyCode);
                switch (keyCode) {
                    // Key -7 goes back to state 7; a confirm key loads with loadTarget 2, as
                    // menuIndex 1 does in state 7.
                    case -7:
                        Screen.state = 7;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        Screen.state = 9;
                        Screen.loadTarget = 2;
                        break;
                }
                break;
            case 47:
                // Any key dismisses the notice and returns to state 7.
                Screen.state = 7;
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Every release resets the controller, whatever Screen.state is.
        this.controller.resetState();
    }

    /**
     * States 0 to 8 return early, so only state 47 and states without a case reach
     * controller.render. The subscreens 4 to 8 set gameState.redraw on every paint.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);

        switch (Screen.state) {
            case 0:
            case 1:
                this.drawScreen(g);
                return;
            case 2:
                this.menuScreen.paint(g);
                return;
            case 3:
                this.menuScreen.paint(g);
                return;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                // Anchor 3 is HCENTER|VCENTER, so the title image is centered on the screen behind
                // the subscreen.
                g.drawImage(this.menuScreen.titleImg, Screen.width / 2, Screen.height / 2, 3);
                this.gameState.drawSettings(g);
                GameState.drawOverlay(g);
                this.gameState.redraw = true;
                return;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.drawImage(this.menuScreen.titleImg, Screen.width / 2, Screen.height / 2, 3);
                // The panel key is "help" followed by menuIndex, so menuIndex 2 shows "help2".
                this.gameState.drawPanel(g, 22, new StringBuffer("help").append(this.gameState.menuIndex).toString(), true);
                GameState.drawOverlay(g);
                this.gameState.redraw = true;
                return;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.drawImage(this.menuScreen.titleImg, Screen.width / 2, Screen.height / 2, 3);
                this.gameState.drawPanel(g, 23, "about", false);
                GameState.drawOverlay(g);
                this.gameState.redraw = true;
                return;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.drawImage(this.menuScreen.titleImg, Screen.width / 2, Screen.height / 2, 3);
                this.gameState.draw(g);
                GameState.drawOverlay(g);
                this.gameState.redraw = true;
                return;
            case 8:
                this.gameState.drawLoadPrompt(g);
                GameState.drawOverlay(g);
                this.gameState.redraw = true;
                return;
            case 47:
                // Draws a 40-pixel dark gray (0x333333) band centered vertically, with white text
                // anchored HCENTER|TOP 5 pixels above the center; the break then lets
                // controller.render run after the band.
                GameState.fillArea(g, 0, Screen.height / 2 - 20, Screen.width, 40, 3355443);
                g.setColor(16777215);
                g.drawString("没有存档", Screen.width / 2, Screen.height / 2 - 5, 17);
                break;
        }

        this.controller.render(g);
    }

    /**
     * Fills the screen white and puts images[0] top-centered. images[1] sits with its right edge
     * and images[2] with its left edge on the center line, both centered vertically in the space
     * below images[0]; on a 220-pixel screen with a 60-pixel images[0], that center is 60 + 80 =
     * 140.
     */
    private void drawLoading(Graphics g, int w, int h) {
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);

        if (this.images != null) {
            g.drawImage(this.images[0], w / 2, 0, 17);
            g.drawImage(this.images[1], w / 2, this.images[0].getHeight() + (h - this.images[0].getHeight()) / 2, 10);

            // blink the third image
            if (this.loadTicks % 10 > 5) {
                // Shown while loadTicks % 10 is 6 to 9, four ticks in every ten.
                g.drawImage(this.images[2], w / 2, this.images[0].getHeight() + (h - this.images[0].getHeight()) / 2, 6);
            }
        }
    }

    /**
     * The first call loads the three images and returns true. Each later call counts one tick and
     * returns false once loadTicks passes maxLoadTicks. An image that fails to load is printed and
     * leaves its slot null.
     */
    private boolean loadImages() {
        if (this.images == null) {
            Image[] images = new Image[3];
            try {
                images[0] = Image.createImage("/dream.png");
                images[1] = Image.createImage("/bbx.png");
                images[2] = Image.createImage("/ku.png");
            } catch (IOException err) {
                err.printStackTrace();
            }
            // Only a filled array is shown, so a paint meanwhile draws no loading screen.
            this.images = images;
        } else {
            this.loadTicks++;
            if (this.loadTicks > this.maxLoadTicks) {
                return false;
            }
        }
        return true;
    }

    /**
     * Never returns: each pass updates by state, requests a repaint and sleeps, so
     * Screen.frameDelay sets the pace of every state.
     */
    public final void run() {
        while (true) {
            if (!this.paused) {
                switch (Screen.state) {
                    case 0:
                        this.loadImages();
                        Screen.frameDelay = 30;
                        Screen.state = 1;
                        Screen.prevState = 0;
                        break;
                    case 1:
                        // Loading ends two ticks after loadImages first returns false: the first
                        // false moves prevState from 0 to 1, and the next switches to menu state
                        // 3. With maxLoadTicks 50 that is the 52nd tick of state 1, about 52 × 30
                        // ms ≈ 1.6 s plus the time spent working.
                        if (!this.loadImages()) {
                            if (Screen.prevState == 0) {
                                Screen.prevState = 1;
                            } else {
                                Screen.frameDelay = 30;
                                System.gc();
                                Screen.state = 3;
                                // Music starts only when sound setting 0 is 0; playMusic leaves
                                // player null on failure, hence the null check.
                                if (GameState.soundSettings[0] == 0) {
                                    try {
                                        this.playMusic(new StringBuffer("/").append(GameCanvas.musicId).append(".mid").toString());
                                        if (this.player != null) {
                                            this.player.start();
                                        }
                                    } catch (MediaException err) {
                                        err.printStackTrace();
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        break;
                    // States 4 to 8 share gameState.tick, and 2 and 3 only repaint; any other
                    // state, 47 included, runs controller.update.
                    case 4:
                        this.gameState.tick();
                        break;
                    case 5:
                        this.gameState.tick();
                        break;
                    case 6:
                        this.gameState.tick();
                        break;
                    case 7:
                        this.gameState.tick();
                        break;
                    case 8:
                        this.gameState.tick();
                        break;
                    default:
                        this.controller.update();
                        break;
                }
            }

            this.repaint();

            try {
                Thread.sleep(Screen.frameDelay);
            } catch (InterruptedException err) {
                System.out.println("sleep time 错误");
                err.printStackTrace();
            }
        }
    }

    public final void showNotify() {
        this.paused = false;
        // Music resumes through the controller only when a player exists.
        if (this.controller != null && this.player != null) {
            this.controller.playMusic();
        }
        // Restores the state that hideNotify saved; the loading sequence in run also reads and
        // writes Screen.prevState.
        Screen.state = Screen.prevState;
    }

    public final void hideNotify() {
        this.paused = true;
        if (this.controller != null && this.player != null) {
            this.controller.stopMusic();
        }
        Screen.prevState = Screen.state;
    }

    /**
     * Copies GameState.soundSettings into Screen.savedSettings when toSaved is true, or back the
     * other way when it is false; both directions copy GameState.soundSettings.length bytes.
     */
    public static void copySoundSettings(boolean toSaved) {
        byte[] src, dst;
        int len = 0;
        if (toSaved) {
            src = GameState.soundSettings;
            dst = Screen.savedSettings;
            len = GameState.soundSettings.length;
        } else {
            src = Screen.savedSettings;
            dst = GameState.soundSettings;
            len = GameState.soundSettings.length;
        }
        System.arraycopy(src, 0, dst, 0, len);
    }

    /**
     * Applies a change to setting 0 at once: 0 loads and starts the current track, and any other
     * value stops and closes a started player. Settings 1 and 2 only mark a change. Any change
     * refreshes the snapshot, so a later -7 on the settings screen reverts to these new values.
     */
    public final void syncSound() {
        boolean changed = false;

        if (GameState.soundSettings[0] != Screen.savedSettings[0]) {
            changed = true;
            if (GameState.soundSettings[0] == 0) {
                try {
                    this.playMusic(new StringBuffer("/").append(GameCanvas.musicId).append(".mid").toString());
                    if (this.player != null) {
                        this.player.start();
                    }
                } catch (MediaException err) {
                    err.printStackTrace();
                }
            } else if (this.player != null && this.player.getState() == Player.STARTED) {
                try {
                    this.player.stop();
                    this.player.deallocate();
                    this.player.close();
                } catch (MediaException err) {
                    err.printStackTrace();
                }
            }
        }

        if (GameState.soundSettings[1] != Screen.savedSettings[1]) {
            changed = true;
        }
        if (GameState.soundSettings[2] != Screen.savedSettings[2]) {
            changed = true;
        }

        if (changed) {
            copySoundSettings(true);
        }
    }

    private void drawScreen(Graphics g) {
        this.drawLoading(g, Screen.width, Screen.height);
    }

    /**
     * Replaces this.player without closing the previous one. On failure player is null.
     */
    public final void playMusic(String path) {
        try {
            InputStream is = BattleCanvas.openResource(this.getClass(), path);
            this.player = Manager.createPlayer(is, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats without end; the player is realized and prefetched but
            // not started, so callers start it.
            this.player.setLoopCount(-1);
        } catch (Exception err) {
            System.out.println(new StringBuffer("Sound Effect Exception! ").append(err).toString());
            this.player = null;
        }
    }
}
