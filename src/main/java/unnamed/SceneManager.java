/*
 * Owns the single scene on screen and switches scenes by id. changeScene releases the old scene
 * and builds the new one. It marks the slot done instead when the id has no scene or its group is
 * disabled by the static flags. paint draws only while a scene is running, and updateScene polls
 * the scene's finished state. A finished scene stays held until the next changeScene or
 * disposeScene releases it.
 */
package unnamed;

import com.ixtatec.jewel.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class SceneManager {
    public static boolean introEnabled = true;
    public static boolean helpEnabled = false;
    public static boolean levelsEnabled = true;
    public static boolean creditsEnabled = false;
    public static boolean titleEnabled = true;
    private Scene currentScene = null;
    private boolean sceneDone = true;
    private static SceneManager instance = null;

    public static SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }

        return instance;
    }

    private SceneManager() {
    }

    /**
     * Ids 0 and 1 give the splash and title scenes, and ids 8 to 12 give the level scenes in the
     * order C, D, E, A, B. Every other id, and any id whose flag is off, leaves no scene and
     * sceneDone true. Id 7 also clears GameScreen.finalLevel.
     */
    public final void changeScene(int sceneId) {
        this.disposeScene();
        // Reset before the switch, so only the branches that set sceneDone mark the slot empty.
        this.sceneDone = false;
        switch (sceneId) {
            case 0:
                if (introEnabled) {
                    this.currentScene = new SplashScene();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 1:
                if (titleEnabled) {
                    this.currentScene = new TitleScene();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 2:
                this.sceneDone = true;
                break;
            case 3:
                this.sceneDone = true;
                break;
            case 4:
                this.sceneDone = true;
                break;
            case 5:
                this.sceneDone = true;
                break;
            case 6:
                this.sceneDone = true;
                break;
            case 7:
                this.sceneDone = true;
                GameScreen.finalLevel = false;
                break;
            case 8:
                if (levelsEnabled) {
                    this.currentScene = new LevelSceneC();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 9:
                if (levelsEnabled) {
                    this.currentScene = new LevelSceneD();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 10:
                if (levelsEnabled) {
                    this.currentScene = new LevelSceneE();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 11:
                if (levelsEnabled) {
                    this.currentScene = new LevelSceneA();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 12:
                if (levelsEnabled) {
                    this.currentScene = new LevelSceneB();
                } else {
                    this.sceneDone = true;
                }
                break;
            case 13:
                this.sceneDone = true;
                break;
            case 14:
                this.sceneDone = true;
                break;
            case 15:
                this.sceneDone = true;
                break;
            case 16:
                this.sceneDone = true;
                break;
            case 17:
                this.sceneDone = true;
                break;
            default:
                this.sceneDone = true;
        }

        // init runs only when a scene was built, since currentScene is null on every sceneDone
        // path after disposeScene.
        if (!this.sceneDone) {
            this.currentScene.init();
        }

    }

    /**
     * With no scene held, it still runs a collection and the 100 ms pause.
     */
    public final void disposeScene() {
        if (this.currentScene != null) {
            this.currentScene.release();
        }

        this.currentScene = null;
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

    }

    public final void paint(Graphics g) {
        // sceneDone is true whenever no scene is held, so this check also keeps a null scene from
        // being painted.
        if (this.sceneDone) {
            return;
        }

        this.currentScene.paint(g);
    }

    /**
     * Returns true once the scene reports finished, or when none is held; the scene is not
     * released here.
     */
    public final boolean updateScene() {
        if (this.currentScene != null) {
            this.sceneDone = this.currentScene.isFinished();
        } else {
            this.sceneDone = true;
        }

        return this.sceneDone;
    }

    /**
     * Type 1 asks for the title scene; any other type matches whenever a scene is held.
     */
    public final boolean isSceneOfType(int sceneType) {
        if (this.currentScene != null) {
            switch (sceneType) {
                case 1:
                    if (this.currentScene instanceof TitleScene) {
                        return true;
                    }
                    return false;
                default:
                    return this.currentScene != null;
            }
        } else {
            return false;
        }
    }
}
