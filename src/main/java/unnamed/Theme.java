/*
 * Global static holder for the application's look and shared objects: named sprite and tile items,
 * 178 numbered styles, six dialog styles, a style registry looked up by name, and references to
 * the screen, clock, midlet, loader and the OK and cancel commands. The static initializer runs
 * StringUtil's two setup calls first, then takes defaultPanel from panel1 and builds focusedPanel
 * and both commands. reset releases the items held by the named sprite and tile sets and by every
 * numbered style. findPanel reads the registry with a lowercase fallback, and loadImage wraps MIDP
 * image loading.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Theme {

    // ========== Shared OwnedItem instances ==========
    public static OwnedItem spriteSetA;
    /**
     * Sprite items A to M are each released by reset, in letter order.
     */
    public static OwnedItem spriteSetB;
    public static OwnedItem spriteSetC;
    public static OwnedItem spriteSetD;
    public static OwnedItem spriteSetE;
    public static OwnedItem spriteSetF;
    public static OwnedItem spriteSetG;
    public static OwnedItem spriteSetH;
    public static OwnedItem spriteSetI;
    public static OwnedItem spriteSetJ;
    public static OwnedItem spriteSetK;
    public static OwnedItem spriteSetL;
    public static OwnedItem spriteSetM;
    /**
     * Starts null and is the one sprite item reset leaves alone.
     */
    public static OwnedItem spriteSetN = null;

    // ========== Shared BoundedItem instances ==========
    public static BoundedItem tileSetA;
    public static BoundedItem tileSetB;
    public static BoundedItem tileSetC;
    public static BoundedItem tileSetD;
    public static BoundedItem tileSetE;
    public static BoundedItem tileSetF;
    /**
     * Also starts null, and reset skips it, releasing only tileSetA to tileSetF.
     */
    public static BoundedItem tileSetG = null;

    // ========== Styles ==========
    public static PropertyMap panel1;
    /**
     * Every numbered style from panel1 to panel178 is passed to reset below, so each must be
     * non-null before reset runs, or it stops with a NullPointerException at the first null one.
     */
    public static PropertyMap panel2;
    public static PropertyMap panel3;
    public static PropertyMap panel4;
    public static PropertyMap panel5;
    public static PropertyMap panel6;
    public static PropertyMap panel7;
    public static PropertyMap panel8;
    public static PropertyMap panel9;
    public static PropertyMap panel10;
    public static PropertyMap panel11;
    public static PropertyMap panel12;
    public static PropertyMap panel13;
    public static PropertyMap panel14;
    public static PropertyMap panel15;
    public static PropertyMap panel16;
    public static PropertyMap panel17;
    public static PropertyMap panel18;
    public static PropertyMap panel19;
    public static PropertyMap panel20;
    public static PropertyMap panel21;
    public static PropertyMap panel22;
    public static PropertyMap panel23;
    public static PropertyMap panel24;
    public static PropertyMap panel25;
    public static PropertyMap panel26;
    public static PropertyMap panel27;
    public static PropertyMap panel28;
    public static PropertyMap panel29;
    public static PropertyMap panel30;
    public static PropertyMap panel31;
    public static PropertyMap panel32;
    public static PropertyMap panel33;
    public static PropertyMap panel34;
    public static PropertyMap panel35;
    public static PropertyMap panel36;
    public static PropertyMap panel37;
    public static PropertyMap panel38;
    public static PropertyMap panel39;
    public static PropertyMap panel40;
    public static PropertyMap panel41;
    public static PropertyMap panel42;
    public static PropertyMap panel43;
    public static PropertyMap panel44;
    public static PropertyMap panel45;
    public static PropertyMap panel46;
    public static PropertyMap panel47;
    public static PropertyMap panel48;
    public static PropertyMap panel49;
    public static PropertyMap panel50;
    public static PropertyMap panel51;
    public static PropertyMap panel52;
    public static PropertyMap panel53;
    public static PropertyMap panel54;
    public static PropertyMap panel55;
    public static PropertyMap panel56;
    public static PropertyMap panel57;
    public static PropertyMap panel58;
    public static PropertyMap panel59;
    public static PropertyMap panel60;
    public static PropertyMap panel61;
    public static PropertyMap panel62;
    public static PropertyMap panel63;
    public static PropertyMap panel64;
    public static PropertyMap panel65;
    public static PropertyMap panel66;
    public static PropertyMap panel67;
    public static PropertyMap panel68;
    public static PropertyMap panel69;
    public static PropertyMap panel70;
    public static PropertyMap panel71;
    public static PropertyMap panel72;
    public static PropertyMap panel73;
    public static PropertyMap panel74;
    public static PropertyMap panel75;
    public static PropertyMap panel76;
    public static PropertyMap panel77;
    public static PropertyMap panel78;
    public static PropertyMap panel79;
    public static PropertyMap panel80;
    public static PropertyMap panel81;
    public static PropertyMap panel82;
    public static PropertyMap panel83;
    public static PropertyMap panel84;
    public static PropertyMap panel85;
    public static PropertyMap panel86;
    public static PropertyMap panel87;
    public static PropertyMap panel88;
    public static PropertyMap panel89;
    public static PropertyMap panel90;
    public static PropertyMap panel91;
    public static PropertyMap panel92;
    public static PropertyMap panel93;
    public static PropertyMap panel94;
    public static PropertyMap panel95;
    public static PropertyMap panel96;
    public static PropertyMap panel97;
    public static PropertyMap panel98;
    public static PropertyMap panel99;
    public static PropertyMap panel100;
    public static PropertyMap panel101;
    public static PropertyMap panel102;
    public static PropertyMap panel103;
    public static PropertyMap panel104;
    public static PropertyMap panel105;
    public static PropertyMap panel106;
    public static PropertyMap panel107;
    public static PropertyMap panel108;
    public static PropertyMap panel109;
    public static PropertyMap panel110;
    public static PropertyMap panel111;
    public static PropertyMap panel112;
    public static PropertyMap panel113;
    public static PropertyMap panel114;
    public static PropertyMap panel115;
    public static PropertyMap panel116;
    public static PropertyMap panel117;
    public static PropertyMap panel118;
    public static PropertyMap panel119;
    public static PropertyMap panel120;
    public static PropertyMap panel121;
    public static PropertyMap panel122;
    public static PropertyMap panel123;
    public static PropertyMap panel124;
    public static PropertyMap panel125;
    public static PropertyMap panel126;
    public static PropertyMap panel127;
    public static PropertyMap panel128;
    public static PropertyMap panel129;
    public static PropertyMap panel130;
    public static PropertyMap panel131;
    public static PropertyMap panel132;
    public static PropertyMap panel133;
    public static PropertyMap panel134;
    public static PropertyMap panel135;
    public static PropertyMap panel136;
    public static PropertyMap panel137;
    public static PropertyMap panel138;
    public static PropertyMap panel139;
    public static PropertyMap panel140;
    public static PropertyMap panel141;
    public static PropertyMap panel142;
    public static PropertyMap panel143;
    public static PropertyMap panel144;
    public static PropertyMap panel145;
    public static PropertyMap panel146;
    public static PropertyMap panel147;
    public static PropertyMap panel148;
    public static PropertyMap panel149;
    public static PropertyMap panel150;
    public static PropertyMap panel151;
    public static PropertyMap panel152;
    public static PropertyMap panel153;
    public static PropertyMap panel154;
    public static PropertyMap panel155;
    public static PropertyMap panel156;
    public static PropertyMap panel157;
    public static PropertyMap panel158;
    public static PropertyMap panel159;
    public static PropertyMap panel160;
    public static PropertyMap panel161;
    public static PropertyMap panel162;
    public static PropertyMap panel163;
    public static PropertyMap panel164;
    public static PropertyMap panel165;
    public static PropertyMap panel166;
    public static PropertyMap panel167;
    public static PropertyMap panel168;
    public static PropertyMap panel169;
    public static PropertyMap panel170;
    public static PropertyMap panel171;
    public static PropertyMap panel172;
    public static PropertyMap panel173;
    public static PropertyMap panel174;
    public static PropertyMap panel175;
    public static PropertyMap panel176;
    public static PropertyMap panel177;
    public static PropertyMap panel178;

    /**
     * The dialog styles are never passed to reset, so their items stay in place when the theme is
     * reset.
     */
    public static PropertyMap DIALOG;
    public static PropertyMap DIALOG_TITLE;
    public static PropertyMap DIALOG_CONTENT;
    public static PropertyMap DIALOG_BUTTON_BAR;
    public static PropertyMap DIALOG_BUTTON;
    public static PropertyMap DIALOG_INPUT;

    // ========== Styles by name ==========
    public static final Hashtable registry = new Hashtable(178);

    // ========== State ==========
    public static PropertyMap defaultPanel;
    /**
     * Built by the static block with a SolidFill item and one color entry; reset does not touch
     * it.
     */
    public static PropertyMap focusedPanel;
    public static PageScreen screen;
    /**
     * ClockTask.updateTime sets this clock's timer to the current time, so clock must be assigned
     * before that call.
     */
    public static Clock clock;
    public static MIDlet midlet;
    public static RenderThread loader;
    /**
     * Both commands are created once during class initialisation, so their labels are the
     * Translations strings fetched at that moment.
     */
    public static Command4 okCommand;
    public static Command4 cancelCommand;

    static {
        // Both setup calls finish before anything below reads a style. defaultPanel copies the
        // reference panel1 holds once they return; if panel1 were still null then, defaultPanel
        // would stay null, since a later assignment to panel1 does not update it.
        StringUtil.initialize();
        StringUtil.initializeStyles();

        // Default style is panel1
        // The default panel is the same object as panel1, not a copy.
        Theme.defaultPanel = panel1;

        // Focused style: solid fill, color 0xFFFFFF under key -17
        // Key 0xFFEF is -17 as a short, the key getColor reads.
        Theme.focusedPanel = new PropertyMap(
            "focused", 0, new SolidFill(0), null,
            new short[]{(short) 0xFFEF},
            new Object[]{new ColorSource(0xFFFFFF, false)}
        );

        // The OK and cancel commands need translations ready when this class initialises.
        Theme.okCommand = new Command4(
            Translations.getString(0x260), Command.OK, 2
        );

        // In MIDP a lower priority value ranks a command higher, so OK at 2 is placed ahead of
        // cancel at 3.
        Theme.cancelCommand = new Command4(
            Translations.getString(0x257), Command.CANCEL, 3
        );
    }

    /**
     * Releases the sprite items A to M and tile items A to F, then calls reset on every numbered
     * style, which releases that style's own two items. Any null field ends the sequence with a
     * NullPointerException, leaving the later items unreleased.
     */
    public static void reset() {
        spriteSetA.onRemoved();
        spriteSetB.onRemoved();
        spriteSetC.onRemoved();
        spriteSetD.onRemoved();
        spriteSetE.onRemoved();
        spriteSetF.onRemoved();
        spriteSetG.onRemoved();
        spriteSetH.onRemoved();
        spriteSetI.onRemoved();
        spriteSetJ.onRemoved();
        spriteSetK.onRemoved();
        spriteSetL.onRemoved();
        spriteSetM.onRemoved();
        // The tile items come after all sprite items; only A to F are released.
        tileSetA.onRemoved();
        tileSetB.onRemoved();
        tileSetC.onRemoved();
        tileSetD.onRemoved();
        tileSetE.onRemoved();
        tileSetF.onRemoved();
        // The styles keep their entries; only their sprite and tile items are released, and panel1
        // comes later, after panel34.
        panel2.reset();
        panel3.reset();
        panel4.reset();
        panel5.reset();
        panel6.reset();
        panel7.reset();
        panel8.reset();
        panel9.reset();
        panel10.reset();
        panel11.reset();
        panel12.reset();
        panel13.reset();
        panel14.reset();
        panel15.reset();
        panel16.reset();
        panel17.reset();
        panel18.reset();
        panel19.reset();
        panel20.reset();
        panel21.reset();
        panel22.reset();
        panel23.reset();
        panel24.reset();
        panel25.reset();
        panel26.reset();
        panel27.reset();
        panel28.reset();
        panel29.reset();
        panel30.reset();
        panel31.reset();
        panel32.reset();
        panel33.reset();
        panel34.reset();
        // panel1 is also defaultPanel, so this releases the default style's items as well.
        panel1.reset();
        panel35.reset();
        panel36.reset();
        panel37.reset();
        panel38.reset();
        panel39.reset();
        panel40.reset();
        panel41.reset();
        panel42.reset();
        panel43.reset();
        panel44.reset();
        panel45.reset();
        panel46.reset();
        panel47.reset();
        panel48.reset();
        panel49.reset();
        panel50.reset();
        panel51.reset();
        panel52.reset();
        panel53.reset();
        panel54.reset();
        panel55.reset();
        panel56.reset();
        panel57.reset();
        panel58.reset();
        panel59.reset();
        panel60.reset();
        panel61.reset();
        panel62.reset();
        panel63.reset();
        panel64.reset();
        panel65.reset();
        panel66.reset();
        panel67.reset();
        panel68.reset();
        panel69.reset();
        panel70.reset();
        panel71.reset();
        panel72.reset();
        panel73.reset();
        panel74.reset();
        panel75.reset();
        panel76.reset();
        panel77.reset();
        panel78.reset();
        panel79.reset();
        panel80.reset();
        panel81.reset();
        panel82.reset();
        panel83.reset();
        panel84.reset();
        panel85.reset();
        panel86.reset();
        panel87.reset();
        panel88.reset();
        panel89.reset();
        panel90.reset();
        panel91.reset();
        panel92.reset();
        panel93.reset();
        panel94.reset();
        panel95.reset();
        panel96.reset();
        panel97.reset();
        panel98.reset();
        panel99.reset();
        panel100.reset();
        panel101.reset();
        panel102.reset();
        panel103.reset();
        panel104.reset();
        panel105.reset();
        panel106.reset();
        panel107.reset();
        panel108.reset();
        panel109.reset();
        panel110.reset();
        panel111.reset();
        panel112.reset();
        panel113.reset();
        panel114.reset();
        panel115.reset();
        panel116.reset();
        panel117.reset();
        panel118.reset();
        panel119.reset();
        panel120.reset();
        panel121.reset();
        panel122.reset();
        panel123.reset();
        panel124.reset();
        panel125.reset();
        panel126.reset();
        panel127.reset();
        panel128.reset();
        panel129.reset();
        panel130.reset();
        panel131.reset();
        panel132.reset();
        panel133.reset();
        panel134.reset();
        panel135.reset();
        panel136.reset();
        panel137.reset();
        panel138.reset();
        panel139.reset();
        panel140.reset();
        panel141.reset();
        panel142.reset();
        panel143.reset();
        panel144.reset();
        panel145.reset();
        panel146.reset();
        panel147.reset();
        panel148.reset();
        panel149.reset();
        panel150.reset();
        panel151.reset();
        panel152.reset();
        panel153.reset();
        panel154.reset();
        panel155.reset();
        panel156.reset();
        panel157.reset();
        panel158.reset();
        panel159.reset();
        panel160.reset();
        panel161.reset();
        panel162.reset();
        panel163.reset();
        panel164.reset();
        panel165.reset();
        panel166.reset();
        panel167.reset();
        panel168.reset();
        panel169.reset();
        panel170.reset();
        panel171.reset();
        panel172.reset();
        panel173.reset();
        panel174.reset();
        panel175.reset();
        panel176.reset();
        panel177.reset();
        // Last numbered style; focusedPanel and the six dialog styles are left as they are.
        panel178.reset();
    }

    /**
     * Image.createImage with a String reads an image resource packaged with the application by its
     * path, and throws IOException when it can't be read.
     */
    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * Tries the name as given, then its lowercase form: "Title" misses, then finds a style stored
     * under "title". Returns null when neither is present; a null name throws, since Hashtable.get
     * rejects null keys.
     */
    public static PropertyMap findPanel(String name) {
        PropertyMap panel;
        // The exact-name lookup runs first, so a style registered under a mixed-case name is still
        // found by that same name.
        if ((panel = (PropertyMap) Theme.registry.get(name)) == null) {
            panel = (PropertyMap) Theme.registry.get(name.toLowerCase());
        }
        return panel;
    }

    public static void release() {
    }
}
