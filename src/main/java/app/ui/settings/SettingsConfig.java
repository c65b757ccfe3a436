package app.ui.settings;

import app.cache.data.PageConfig;
import app.cache.settings.GameState;
import app.cache.settings.LayoutSpec;
import app.cache.settings.LayoutState;
import app.cache.settings.StyleState;
import app.gfx.geom.Rect;
import app.ui.ScreenView;
import app.view.Attachable;
import neat.system.ObjectPool;
import neat.util.PooledList;

/**
 * The config of the game screen's view.
 */
public class SettingsConfig extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(SettingsConfig.class);

    /** The hint scheduler's settings and the panel's layout, or null. */
    public GameState hints;

    public LayoutState panel;

    /**
     * The pacing engine's style, the tiles' layout, the board's area, its lanes ({@link LaneSpec}), its pointer
     * targets ({@link app.ui.PooledHolder}) and the names of the pages, or null.
     */
    public StyleState pacing;

    public LayoutSpec tiles;

    public Rect board;

    public PooledList lanes, targets, pages;

    /**
     * The screen's settings: whether the board is drawn turned, the sound is off, messages and input are taken,
     * the modes, the hint scheduler's pace, the panel's theme, the tiles' scrolling, detail and second pass, the
     * pacing's flags and whether the effects wait longer.
     */
    public boolean rotated, muted, messages, input, firstMode, secondMode, thirdMode, fast, charged, compact, dark,
            scrollable, lowDetail, secondPass, slowMode, frozen, disabled, suspended, extended;

    /** Whether the tool page's option waits for its confirm button, which then leads to the results, instead of starting the round. */
    public boolean enabled;

    /** The panel's buttons that may act. */
    public boolean idleButton, closingButton, openingButton, blinkButton, talkButton;

    /** The board's slots, the panel's level steps per notice, the pages per game and the pacing's largest offset. */
    public int limit, stepSize, pageSize, maxOffset;

    public boolean isEnabled() {
        return enabled;
    }

    public static SettingsConfig obtain() {
        return (SettingsConfig) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        hints = null;
        panel = null;
        pacing = null;
        tiles = null;
        board = null;
        lanes = targets = pages = null;
        rotated = muted = messages = input = firstMode = secondMode = thirdMode = fast = charged = compact = dark = false;
        scrollable = lowDetail = secondPass = slowMode = frozen = disabled = suspended = extended = false;
        enabled = false;
        idleButton = closingButton = openingButton = blinkButton = talkButton = false;
        limit = stepSize = pageSize = maxOffset = 0;
    }

    public Attachable createDrawable() {
        return ScreenView.obtain();
    }
}
