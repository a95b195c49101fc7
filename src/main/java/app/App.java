package app;

import app.gfx.BitmapFont;
import app.gfx.Body;
import app.gfx.Dialog;
import app.gfx.Node;
import app.gfx.ShapeDecoder;
import app.gfx.Landscape;
import app.gfx.LightMap;
import app.gfx.Model;
import app.gfx.SceneRenderer;
import app.gfx.SpriteBank;
import app.gfx.TextLabel;
import app.gfx.World;

public class App extends SceneRenderer {
    int side;
    boolean demoMode;
    int difficulty;
    BitmapFont font;
    int keyHits;
    int mission;

    Node mapNode;
    static final byte[] mapData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 7, 8,
            -9, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, -7, -8, 9, 9, 0, 0, 0, 0, 0, 2, 2, 2, 3, 4, 5, -6, 0, 7, 8, 8,
            -10, 0, 0, 4, -3, -2, -1, -2, -3, -4, -5, 0, 6, 0, 7, 7, -9, 0, 5, -4, 3, 2, 2, 2, 3, 0, 4, 5, 0, 6, 6, 0,
            -8, -7, -5, 0, 4, 3, 3, 3, 0, 0, 4, 0, 5, 0, 0, 6, 7, 6, -6, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};

    Dialog driveMenu;
    Dialog aimMenu;
    boolean tankView;
    Node hud;
    String storeName;
    byte[] saveData;

    private final void centerSprite(Node sprite) {
        addCentered(sprite);
        if (sprite.translateY < 0 && width >= sprite.width) {
            sprite.translateY = 0;
        } else if (sprite.translateX < 0) {
            sprite.setScale((width << 15) / sprite.width);
            sprite.setOffset(0, 0);
        }
    }

    public final void onIdle() {
    }

    // lets a label that stopped blinking settle back to steady display
    private final void fadeIn(Node entity) {
        entity.alpha -= frameTime << 2;
        if (entity.alpha < 16384) {
            entity.alpha = 16384;
        }
    }

    private final boolean isLocked() {
        int keyId = readSaveWord(4);
        int key = readSaveWord(6);
        int diff = (key & 0x3fff) - keyId;
        if (diff >= -1 && diff < 15) {
            return false;
        }
        return key != 55205;
    }

    private final void showHelp() {
        originY = 0;

        TextLabel help = new TextLabel();
        help.setColor(0x80606080);
        int helpScroll = 228;
        if (helpScroll > width) {
            helpScroll = width - 12;
        }
        help.setSize(helpScroll, 0);
        help.loadText(target, "help.txt");

        helpScroll += 12;
        help.setSize(helpScroll, help.getHeight());
        addCentered(help);

        int helpScrollLimit = (help.getTranslateX() >> 15) + helpScroll - 12;

        Node helpArrowExit = new Node();
        helpArrowExit.setSprite(sprites, 35);
        helpArrowExit.setPosition(helpScrollLimit, 6);
        addChild(helpArrowExit);

        Node helpArrowUp = new Node();
        helpArrowUp.setSprite(sprites, 40);
        helpArrowUp.setPosition(helpScrollLimit, 64);

        Node helpArrowDown = new Node();
        helpArrowDown.setSprite(sprites, 34);
        helpArrowDown.setPosition(helpScrollLimit, height - 10);

        int helpOffsetX = width - helpScroll << 14;
        int helpScrollStep = 0;
        help.setOffset(helpOffsetX, helpScrollStep);

        int fontHeight = TextLabel.getDefaultFont().getHeight();
        int helpRows = (height / fontHeight) - 1;
        int helpPage = fontHeight * helpRows << 15;
        while (isActive() && !updateViewport()) {
            if (helpScrollStep < 0) {
                if (!helpArrowUp.isAttached()) {
                    addChild(helpArrowUp);
                }
            } else {
                helpArrowUp.detach();
            }

            helpRows = (helpScrollStep >> 15) + help.getHeight();
            if (helpRows > height) {
                if (!helpArrowDown.isAttached()) {
                    addChild(helpArrowDown);
                }
            } else {
                helpArrowDown.detach();
            }

            flush();
            syncFrame(64);

            char c = pollChar();
            if (tileStride != 0) {
                if (c == 5) {
                    boolean tapInArrowColumn = (tileStride > helpScrollLimit - 24 && tileStride < helpScrollLimit + 32);
                    if (tapInArrowColumn && helpArrowUp.isAttached() && tileOffset >= helpArrowUp.boundTop && tileOffset < helpArrowUp.boundBottom + 24) {
                        c = 3;
                    } else if (tapInArrowColumn && helpArrowDown.isAttached() && tileOffset > helpArrowDown.boundTop - 24 && tileOffset < helpArrowDown.boundBottom + 24) {
                        c = 4;
                    } else if (!(tapInArrowColumn && tileOffset > helpArrowExit.boundTop - 6 && tileOffset < helpArrowExit.boundBottom + 24)) {
                        c = 0;
                    }
                }

                tileStride = 0;
                if (c != 0) {
                    originY = 0;
                }
            }

            if (c == '2' || c == 3) {
                if (helpScrollStep < 0) {
                    helpScrollStep += helpPage;
                    if (helpScrollStep > 0) {
                        helpScrollStep = 0;
                    }
                }
                help.setOffset(helpOffsetX, helpScrollStep);
            } else if (c == '8' || c == 4) {
                if (helpRows > height) {
                    helpScrollStep -= helpPage;
                }
                help.setOffset(helpOffsetX, helpScrollStep);
            } else if (originY != 0) {
                helpScrollStep += originY << 15;
                int minScrollY = height - help.getHeight() << 15;
                if (helpScrollStep > 0) {
                    helpScrollStep = 0;
                } else if (helpScrollStep < minScrollY) {
                    helpScrollStep = minScrollY;
                }
                help.setOffset(helpOffsetX, helpScrollStep);

                originX = 0;
                originY = 0;
            } else if (c == 5 || c == '5' || c == ' ' || c == '\n' || c == '0' || c == 6 || c == 8) {
                break;
            }
        }

        removeChild(help);

        helpArrowExit.detach();
        helpArrowUp.detach();
        helpArrowDown.detach();
    }

    private final void showIntro() {
        setColor(0xff000000);
        Node intro = new Node();
        intro.setSprite(sprites, 43);
        centerSprite(intro);
        if (side == 2 ^ playerCol == 6) {
            Node introFlag = new Node();
            introFlag.setSprite(sprites, 44);
            introFlag.setOffset(intro.getTranslateX(), intro.getTranslateY());
            introFlag.setScale(intro.getScale());
            addChild(introFlag);
        }
        playSound("music3");
        flush();
        syncFrame(500);
        pauseBriefly(Integer.MAX_VALUE);
        clearChildren();
        setColor(0);

        beginMission(0);
    }

    final void setupPlayer() {
        camera.removeAllExcept(player);
        updateLandscape();

        Landscape landscape = renderer;
        boolean shiftMode = (side == 2 && playerCol > 6) || side == 1;
        Tank.aimLimit = shiftMode ? 1 : 3;
        String trackPath = "sherman";
        if (side == 2) {
            trackPath = shiftMode ? "shermam" : "t34";
        } else if (side == 1) {
            trackPath = "t34";
        }
        while (true) {
            if (shiftMode) {
                landscape.moveTo(randomRange(1343488, 7897088), 0, randomRange(1343488, 15433728));
                landscape.setAngle(8192);
            } else {
                landscape.moveTo(randomRange(8880128, 15433728), 0, randomRange(1343488, 15433728));
                landscape.setAngle(-8192);
            }
            if (landscape.map.valueAt(landscape.posX, landscape.posZ) != wallCell + 2) {
                continue;
            }
            int hill = landscape.sampleHeight(landscape.posX, landscape.posZ) - landscape.sampleHeight(landscape.posX + 32768, landscape.posZ + 32768);
            if (hill > -10920 && hill < 10920) {
                break;
            }
        }

        landscape.scale = lodScale;
        addChild(landscape);
        moveTo(landscape.posX, landscape.posY, landscape.posZ);
        setDetailScale(4096);
        farLimit = 0x628000;

        if (readSaveWord(10) != 0) {
            landscape.moveTo(readSaveWord(10) << 15, 0, readSaveWord(11) << 15);
        } else {
            int lifeBonus = 5 - mission;
            if (lifeBonus < 0) {
                lifeBonus = -lifeBonus;
            }
            lifeBonus += 5;
            Tank.lives = lifeBonus + difficulty * 5;
        }

        layoutMenu();

        Model.applyTracks(sprites, trackPath);
    }

    private final void initGame() {
        int buttonSize = 0;
        if (Dialog.prefixEnabled && width >= 240) {
            touchControls = true;

            if (width >= 176 && height >= 176) {
                if (width >= 294 && height >= 294) {
                    buttonSize = 72;
                } else {
                    buttonSize = 48;
                }
            }
        }

        font = new BitmapFont();
        font.load(target, "f10.bin");
        BitmapFont menuFont;

        if (height > 160 && width > 176) {
            menuFont = new BitmapFont();
            boolean largeFont = false;
            String fontPath = "f13.bin";
            if (buttonSize != 0 && width >= 320 && height >= 320) {
                largeFont = true;
                fontPath = "f16.bin";
            }
            if (!menuFont.load(target, fontPath)) {
                fail(fontPath);
            }
            if (largeFont) {
                menuFont.tabWidth += 4;
            }
        } else {
            menuFont = font;
            touchControls = false;
            buttonSize = 0;
        }

        TextLabel.setDefaultFont(menuFont);
        TextLabel.setDefaultColor(0xffffffff);
        Dialog.setDefaultStyle(0x80606080);
        Node.spacing = 2;

        String appPath = "app";
        sprites = new SpriteBank(target, appPath);

        Node logo = new Node();
        logo.setSprite(sprites, 50);
        centerSprite(logo);
        flush();
        syncFrame(0);
        if (updateViewport()) {
            flush();
        }

        loadSave();
        playSound("music3");

        removeChild(logo);
        sprites.unloadFrame(50);

        camera = new World();
        Model.initReader();

        Model.load(target, "p3d", sprites);
        player = createTank(side, 50);
        player.reloadTimer = readSaveWord(8) << 15;
        player.ammo = readSaveWord(9);
        player.stage = readSaveWord(7);
        if (player.stage >= 50) {
            player.stage = 0;
        }

        createLightMap();

        Dialog topMenu = new Dialog();
        driveMenu = topMenu;

        if (buttonSize != 0) {
            Dialog.archive = sprites;

            topMenu.mode = buttonSize;

            topMenu.fillColor = 0;
            topMenu.drawWithShadow(48, 37);
            topMenu.drawWithShadow(50, 40);
            topMenu.drawWithShadow(51, 41);
            topMenu.drawWithShadow(56, 34);
            topMenu.drawWithShadow(57, 33);
            topMenu.drawWithShadow(52, 36);
            topMenu.drawWithShadow(54, 38);
            topMenu.drawWithShadow(53, 39);
        } else {
            topMenu.addText("0 Menu");
            topMenu.addTextAt("2 Go", 40);
            topMenu.addTextAt("4 Left", 36);
            topMenu.addText("5 Fire");
            topMenu.addTextAt("6 Right", 38);
            topMenu.addTextAt("8 Back", 34);
            topMenu.addText("3 View");
            topMenu.addText("9 Aim");

            if (touchControls) {
                replaceMenuIcons(topMenu);
            }
        }

        Dialog turretMenu = new Dialog();
        aimMenu = turretMenu;
        if (buttonSize != 0) {
            Dialog.archive = sprites;

            turretMenu.mode = buttonSize;

            turretMenu.fillColor = 0;
            turretMenu.drawWithShadow(48, 37);
            turretMenu.drawWithShadow(50, 40);
            turretMenu.drawWithShadow(51, 41);
            turretMenu.drawWithShadow(56, 34);
            turretMenu.drawWithShadow(57, 35);
            turretMenu.drawWithShadow(52, 36);
            turretMenu.drawWithShadow(54, 38);
            turretMenu.drawWithShadow(53, 39);
        } else {
            turretMenu.addText("0 Menu");
            turretMenu.addTextAt("2 Up", 40);
            turretMenu.addTextAt("4 Left", 36);
            turretMenu.addText("5 Fire");
            turretMenu.addTextAt("6 Right", 38);
            turretMenu.addTextAt("8 Down", 34);
            turretMenu.addText("3 View");
            turretMenu.addText("9 Drive");

            if (touchControls) {
                replaceMenuIcons(turretMenu);
            }
        }

        hud = new Node();
        hud.setLayer(-1000);
        hud.setColor(0x80606080);
        this.enemyLabel = hud.addCounter("Enemy:\t", 2);
        this.roundsLabel = hud.addCounter("Rounds:\t", 2);
        this.fuelLabel = hud.addCounter("Fuel:\t", 2);
        this.armorLabel = hud.addCounter("Armor:\t", 2);

        tankView = buttonSize != 0;

        syncFrame(3000);
    }

    TextLabel enemyLabel;
    TextLabel roundsLabel;
    TextLabel fuelLabel;
    TextLabel armorLabel;

    final void updateLandscape() {
        LightMap map = lightMap;
        if (map == null) {
            createLightMap();
            map = lightMap;
        }

        int[] colors = map.valueTable;
        int tileSet;
        int terrain;

        if (playerCol < 10) {
            driveMenu.setTimeout(1 << 14);
            aimMenu.setTimeout(1 << 14);
            tileSet = 0;
        } else {
            driveMenu.setTimeout(3 * (1 << 13));
            aimMenu.setTimeout(3 * (1 << 13));
            tileSet = 10;
        }
        wallCell = tileSet;

        colors[0] = colors[1];

        int colorCount = map.valueCount;
        for (int i = 0; i < colorCount; i++) {

            int c = colors[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;

            if (r == 0 && g == 0 && b != 0) {
                terrain = 0;
            } else if (r == 0 && g != 0 && b != 0) {
                terrain = 1;
            } else if (r == 0 && g != 0 && b == 0) {
                terrain = 2;
            } else if (r != 0 && g == 0 && b != 0) {
                terrain = 3;
            } else if (r != 0 && g == 0 && b == 0) {
                terrain = 4;
            } else if (r != 0 && g != 0 && b == 0) {
                terrain = 6;
            } else {
                terrain = 5;
            }
            map.setPatchValue(i, sprites, tileSet + terrain);
        }
        map.buildMap();
        map.setLayer(Integer.MAX_VALUE);

        if (renderer == null) {
            renderer = new Landscape(getWidth(), getHeight(), true);
        }
        Landscape landscape = renderer;
        landscape.scale = lodScale;
        landscape.map = map;
        landscape.textures = sprites;
        landscape.setHorizon(getHeight() >> 3);
        landscape.posY = map.sampleBilinear(0, 0) + 382270;
        landscape.initPalette(22933, 3381759);
        landscape.setLayer(Integer.MAX_VALUE);
        Body.level = landscape;
    }
    LightMap lightMap;
    Landscape renderer;
    Tank player;
    Tank rival;

    final void createLightMap() {
        final int TILE_PX = 64;

        LightMap map = new LightMap();
        lightMap = map;

        new ShapeDecoder().load(target, map, "layout", 512, 512, 13007, TILE_PX, 0);
    }

    private final void followPlayer() {
        Tank object = player;
        int yaw = object.yaw;
        int distance = 655320;
        int rise = 382270;
        if (object.parent == null) {
            distance += 163830;
            yaw -= 1820;
        } else if (object.hasTurret) {
            yaw += player.turret.yaw;
            distance = 436880;
            rise = 262128;
        }
        int distance2 = distance + (distance >> 1);
        int height2 = rise + (rise >> 1);
        renderer.setAngle(yaw);
        int gapX = mulFixed(renderer.sine, distance2);
        int gapZ = mulFixed(renderer.cosine, distance2);
        int lift = object.posY;
        if (lift < 0) {
            lift = height2;
        } else {
            lift += height2;
        }
        renderer.moveTo(object.posX - gapX, lift, object.posZ + gapZ);
        SceneRenderer self = this;
        self.posX = renderer.posX;
        self.posY = renderer.posY;
        self.posZ = renderer.posZ;
        self.yaw = -yaw;
        updateTimer = 0;
    }

    final private void setLabelText(TextLabel label, String string) {
        label.setText(string);
        Node parent = label.parent;
        if (parent == null) {
            return;
        }
        Node background = parent.firstChild;
        if (background == null) {
            return;
        }
        int labelW = label.width;
        int centerOffset = background.width - labelW >> 1;
        int row = label.translateY >> 15;
        label.setPosition(centerOffset, row);
    }

    private final void replaceMenuIcons(Dialog menu) {
        Node oldEntity = menu.getCurrentNode();
        Node child = menu.firstChild;
        menu.firstChild = null;
        menu.fillColor = 0;
        int scaleY = 0;

        int icon = 9;
        if (menu.width > 50) {
            if (width >= 320 && height >= 320) {
                icon = 8;
            } else {
                icon = 7;
                scaleY = 2;
            }
        }

        int shortSide = height > width ? width : height;
        int scale = (shortSide << 15) / menu.height;
        if (scale > 0x18000) {
            scale = 0x18000;
        }
        while (child != null) {
            Node menuItem = new Node();
            menuItem.code = child.code;
            menu.appendChild(menuItem);

            if (child == oldEntity) {
                oldEntity = null;
                menu.current = menuItem;
            }

            Node button = new Node();
            button.setSprite(sprites, icon);

            int fixedW = button.width;
            menu.width = button.width;
            menuItem.width = fixedW;
            menuItem.height = button.height;
            int py = mulFixed(scale, child.translateY);
            menuItem.setOffset(0, py);
            menu.height = (py >> 15) + button.height;

            Node next = child.nextSibling;
            int j = child.frameIndex;
            int dy = 0;
            if (j != -1) {
                int childAlpha = child.alpha;
                child.detach();
                int t = child.code;
                child = new Node();
                child.code = t;
                child.setSprite(sprites, j);
                child.alpha = childAlpha;
            } else {
                dy = scaleY;
            }
            child.setPosition(fixedW - child.width >> 1, (button.height - child.height + 1 >> 1) + dy);
            button.setLayer(1);

            menuItem.addChild(button);
            child.parent = null;
            menuItem.addChild(child);

            child = next;
        }
    }

    private final boolean runMissionMap(boolean isMapShowing) {
        boolean isResume = false;
        clearChildren();
        setColor(0xff000000);

        Node root = new Node();
        mapNode = root;
        addChild(root);

        Node banner = new Node();
        banner.setSprite(sprites, 42);
        root.addChild(banner);

        Node mapLayer = new Node();
        mapLayer.setLayer(-2);

        TextLabel cityLabel = new TextLabel(font, "Berlin");
        cityLabel.setPosition(130 - (cityLabel.width >> 1), 80 - cityLabel.height);
        mapLayer.addChild(cityLabel);

        cityLabel = new TextLabel(font, "Moscow");
        cityLabel.setPosition(320 - cityLabel.width, 20 - cityLabel.height);
        mapLayer.addChild(cityLabel);

        cityLabel = new TextLabel(font, "London");
        cityLabel.setPosition(0, 80 - cityLabel.height);
        mapLayer.addChild(cityLabel);

        root.addChild(mapLayer);

        final int TILE = 20;

        int i;

        // field lines
        for (i = 0; i < 16; i++) {
            Node lineV = new Node();
            lineV.setLayer(-1);
            lineV.setColor(0x40ffffff);
            lineV.width = 1;
            lineV.height = TILE * 12;
            lineV.setPosition(i * TILE, 0);
            root.addChild(lineV);
        }
        for (i = 1; i < 12; i++) {
            Node lineV = new Node();
            lineV.setLayer(-1);
            lineV.setColor(0x40ffffff);
            lineV.width = TILE * 16;
            lineV.height = 1;
            lineV.setPosition(0, i * TILE);
            root.addChild(lineV);
        }

        placeUnit(root, 32, 0, 4);
        placeUnit(root, 30, 6, 4);
        placeUnit(root, 31, 15, 1);

        // select correct markers for the mission type
        int self;
        int enemy;
        int hostile;
        boolean flipped;
        switch (side) {
            case 1:
                // allied game
                self = 30;
                enemy = 31;
                hostile = mission + 1;
                flipped = true;
                Tank.aimLimit = 1;
                break;

            case 2:
                // axis game
                self = 31;
                enemy = 30;
                hostile = mission - 1;
                flipped = (mission & 1) != 0;
                Tank.aimLimit = flipped ? 3 : 1;
                break;

            default:
                // soviet game
                self = 30;
                enemy = 31;
                hostile = mission + 1;
                flipped = false;
                Tank.aimLimit = 3;
                break;
        }
        Node playerMarker = null;
        Node loserMarker = null;

        int direction = 0;
        for (i = 0; i < 12; i++) {
            for (int j = 0; j < 16; j++) {
                byte cell = mapData[direction];
                if (cell != 0) {
                    if (cell == mission) {
                        // mission start position
                        placeUnit(root, self, j, i);
                    } else if (cell == -mission) {
                        if ((j < 6) != flipped && j != 6) {
                            placeUnit(root, self, j, i);
                        } else {
                            playerCol = j;
                            playerRow = i;
                            loserMarker = placeUnit(root, self, j, i);
                        }

                    } else if (cell == hostile) {
                        // rival position
                        placeUnit(root, enemy, j, i);
                    } else if (cell == -hostile) {
                        if ((j < 6) != flipped && j != 6) {
                            placeUnit(root, enemy, j, i);
                        } else {
                            playerMarker = placeUnit(root, enemy, j, i);
                        }
                    }
                }
                direction++;
            }
        }

        boolean done = false;
        int offsetY = 0;
        updateMapScroll();
        if (playerMarker == null) {
            playerMarker = loserMarker;
        }
        if (loserMarker == null) {
            loserMarker = playerMarker;
        }

        TextLabel briefing = null;
        if (loserMarker != playerMarker) {
            StringBuffer b = new StringBuffer();
            b.append("ORDERS FROM ");
            switch (side) {
                case 1:
                    b.append("ALLIED HQ");
                    break;

                case 2:
                    b.append("BERLIN");
                    break;

                default:
                    b.append("COMRADE STALIN");
                    break;
            }
            b.append("... ").append("ADVANCE ");
            if (Tank.aimLimit == 3) {
                b.append("WEST");
            } else {
                b.append("EAST");
            }

            b.append(" AND CLEAR ENEMY FROM FAR BANK...");

            if (mission == 5) {
                b.append(" DISABLE CONVOYS AND SCAVENGE SUPPLIES... ");
                switch (side) {
                    case 1:
                        b.append("'NEVER SURRENDER!'");
                        break;

                    case 2:
                        b.append("'VICTORY OR DEATH!'");
                        break;

                    default:
                        b.append("'NOT ONE STEP BACK!'");
                        break;
                }
            }

            briefing = new TextLabel(font, b.toString());
            briefing.setPosition(width, height - 38);
            addChild(briefing);
        }
        int duration = 0;
        if (super.pollChar() == 0) {
            duration = 1000;
        }

        while (!done) {
            if (!isActive()) {
                return false;
            }
            updateViewport();

            if (briefing != null) {
                if (briefing.boundRight < 0) {
                    done = true;
                }
                briefing.setPosition((briefing.translateX >> 15) - 3, height - 38);
            }

            char c = super.pollChar();

            duration += frameTime;
            if (duration >= 0 && duration < 1000) {
                c = 0;
            }

            switch (c) {
                case 5:
                case 10:
                case ' ':
                case '5':
                    done = true;
                    break;

                case 6:
                case 8:
                case '0':
                    isMapShowing = true;
                    break;
                default:
                    break;
            }

            offsetY += frameTime << 6;

            if ((offsetY & 0x8000) != 0) {
                if (playerMarker != null) {
                    playerMarker.alpha = ~offsetY & 0x7fff;
                }
                if (loserMarker != null) {
                    loserMarker.alpha = offsetY & 0x7fff;
                }
            } else {
                if (playerMarker != null) {
                    playerMarker.alpha = offsetY & 0x7fff;
                }
                if (loserMarker != null) {
                    loserMarker.alpha = ~offsetY & 0x7fff;
                }
            }

            // options menu
            if (isMapShowing) {
                isMapShowing = false;
                mapLayer.detach();
                if (briefing != null) {
                    briefing.detach();
                }
                do {
                    if (mainMenu()) {
                        isResume = true;
                        done = true;
                    }
                } while (mission == 0 && isActive());

                if (readSaveWord(10) != 0) {
                    done = true;
                }

                root.addChild(mapLayer);
                if (briefing != null) {
                    root.addChild(briefing);
                }
            }
            this.present();

        }
        mapNode = null;
        clearChildren();
        root.clearChildren();
        mapLayer.clearChildren();

        setColor(0);

        if (loserMarker == playerMarker && !isResume) {
            showIntro();
            return runMissionMap(true);
        }

        return isResume;
    }

    private final Node placeUnit(Node parent, int id, int j, int i) {
        if (j <= 6 && id == 31 && (j < 6 || side == 1)) {
            id = 32;
        }
        final int TILE = 20;

        Node flag = new Node();
        flag.setPosition(j * TILE, i * TILE);
        flag.setSprite(sprites, id);
        if (id == 30) {
            flag.setAlpha(1 << 14);
        } else {
            flag.setAlpha(3 * (1 << 13));
        }
        parent.addChild(flag);

        return flag;

    }

    private final void updateMapScroll() {
        final int TILE = 20;
        int extraX = width - TILE * 16;
        int offsetX = extraX >> 1;
        if (offsetX < 0) {
            offsetX = -(playerCol * TILE - (width >> 1));
            if (offsetX > 0) {
                offsetX = 0;
            } else if (offsetX + TILE * 16 < width) {
                offsetX = width - TILE * 16;
            }
        }
        int extraY = height - TILE * 12;
        int offsetY = extraY >> 1;
        if (offsetY < 0) {
            offsetY = 0;
        }
        mapNode.setPosition(offsetX, offsetY);
        Node next = mapNode.nextSibling;
        if (next != null) {
            next.setPosition(width, 0);
        }
    }

    private final void layoutMenu() {
        Dialog dialog = driveMenu;
        if (dialog == null) {
            return;
        }
        int mode = dialog.mode;
        if (player != null && player.hasTurret) {
            dialog = aimMenu;
        }
        if (!dialog.isAttached()) {
            driveMenu.detach();
            aimMenu.detach();
            addChild(dialog);
            if (mode == 0) {
                dialog.selectByValue(57);
            }
        } else if (mode == 0 && dialog.indexOfCurrent() == 0) {
            dialog.selectByValue(57);
        }
        int menuY;
        int lastH;
        if (mode != 0) {
            lastH = 0;
            int frameH = height - hud.height;
            dialog.layoutNodes(width, frameH);
        } else {
            lastH = width - dialog.getWidth();
        }
        if (tankView) {
            menuY = height - dialog.getHeight();
            if (!hud.isAttached()) {
                addChild(hud);
            }
            if (statusPanel != null && !statusPanel.isAttached()) {
                addChild(statusPanel);
            }
        } else {
            if (mode != 0) {
                Node frame = dialog.firstChild;
                int inset = frame.translateX >> 15;
                frame.setPosition(inset, 0);
                dialog.width = mode;
                menuY = height - mode - inset;
                if (statusPanel != null && !statusPanel.isAttached()) {
                    addChild(statusPanel);
                }
            } else {
                menuY = height - dialog.firstChild.getHeight() - 4;
                if (statusPanel != null && !statusPanel.isAttached()) {
                    addChild(statusPanel);
                }
            }
            hud.detach();
        }
        dialog.setPosition(lastH, menuY);
    }

    private final char pollMenu(Dialog menu) {
        char key = super.pollChar();
        key = menu.handleInput(key, tileStride, tileOffset);
        if (tileStride != 0 || tileOffset != 0) {
            tileStride = 0;
            tileOffset = 0;
            if (key > ' ') {
                flush();
            }
        }
        return key;
    }

    private final boolean mainMenu() {
        Dialog menu = new Dialog();
        menu.addText("New Game");
        menu.selectByValue(78);

        if (mission != 0) {
            menu.addText("Resume");
            menu.selectByValue(82);
        }

        if (muted) {
            menu.addText("Sound: Off");
        } else {
            menu.addText("Sound: On");
        }

        menu.addText("Help");
        menu.addText("About");

        if (isLocked()) {
            menu.addText("Unlock");
        }


        menu.addText("Exit");

        if (font != TextLabel.getDefaultFont()) {
            replaceMenuIcons(menu);
        }

        addCentered(menu);

        while (isActive()) {
            if (updateViewport()) {
                menu.detach();
                addCentered(menu);
            }

            char c = pollMenu(menu);
            switch (c) {
                case 6:
                case 8:
                case '0':
                case 'R':
                    if (mission != 0) {
                        menu.detach();
                        menu.dispose();
                        return false;
                    }
                    break;

                case 'E':
                    disposed = true;
                    break;

                case 'S':
                    muted = !muted;
                    TextLabel b = menu.getCurrentText();
                    if (muted) {
                        setLabelText(b, "Sound: Off");
                    } else {
                        setLabelText(b, "Sound: On");
                    }
                    writeSave();
                    break;

                case 'N':
                    menu.detach();
                    if (difficultyMenu()) {
                        menu.dispose();
                        return true;
                    }
                    addCentered(menu);
                    break;

                case 'H':
                    menu.detach();
                    flush();
                    showHelp();
                    addCentered(menu);
                    break;

                case 'A':
                    Node about = new Node();
                    about.setLayer(-2);
                    about.setColor(0x80606080);
                    TextLabel rights = new TextLabel("All rights reserved");
                    about.width = rights.width;
                    about.addLine("Tank Ace 1944 1.05");
                    about.addLine("Copyright 2009");
                    about.addLine("ExampleSoft");
                    about.addAlignedRight(rights);

                    menu.detach();
                    addCentered(about);
                    pauseBriefly(60000);
                    about.detach();
                    about.clearChildren();
                    addCentered(menu);
                    break;

                case 'U':
                    menu.detach();
                    menu.clearChildren();
                    showUnlockScreen();
                    return false;

                default:
                    break;
            }

            present();
        }
        menu.detach();
        menu.dispose();

        return false;
    }

    Node statusPanel;
    int updateTimer;

    private final void exitTankView() {
        if (tankView) {
            tankView = false;
            layoutMenu();
        }
    }

    private final boolean difficultyMenu() {
        Dialog menu = new Dialog();

        menu.addText("Allied Ace");
        menu.addText("German Ace");
        menu.addText("Soviet Ace");

        int newSide = side;
        if (newSide == 1) {
            menu.selectByValue(65);
        } else if (newSide == 2) {
            menu.selectByValue(71);
        } else {
            menu.selectByValue(83);
        }

        TextLabel levelLabel = menu.addText("Level: Medium");
        if (difficulty == 0) {
            levelLabel.setText("Level: Easy  ");
        } else if (difficulty >= 2) {
            levelLabel.setText("Level: Hard  ");
        }

        menu.addText("Back");
        if (font != TextLabel.getDefaultFont()) {
            replaceMenuIcons(menu);
        }
        addCentered(menu);

        boolean isBack = false;

        while (!isBack && isActive()) {
            if (updateViewport()) {
                menu.detach();
                addCentered(menu);
            }
            char c = pollMenu(menu);

            TextLabel b = menu.getCurrentText();

            switch (c) {
                case 8:
                case '0':
                case 6:
                case 'B':
                    menu.detach();
                    menu.clearChildren();
                    return false;

                case 'A':
                    newSide = 1;
                    isBack = true;
                    break;

                case 'S':
                    newSide = 3;
                    isBack = true;
                    break;

                case 'G':
                    newSide = 2;
                    isBack = true;
                    break;

                case 'L':
                    switch (difficulty) {
                        case 0:
                            difficulty++;
                            setLabelText(b, "Level: Medium");
                            break;

                        case 1:
                            difficulty++;
                            setLabelText(b, "Level: Hard");
                            break;

                        case 2:
                            difficulty = 0;
                            setLabelText(b, "Level: Easy");
                    }
                    break;
            }
            present();
        }

        if (newSide != side) {
            player.dispose();
            player = createTank(side = newSide, 50);
        }

        beginMission(5);
        menu.detach();
        menu.dispose();

        return true;
    }

    private final void updateZoom() {
        lightMap.setScale((width << 15) / 80);
        clampCamera();
    }

    private final void enterMissionView() {
        removeChild(renderer);
        addChild(lightMap);
        yaw = 0;
        roll = -8192;
        setDetailScale(16384);
        farLimit = Integer.MAX_VALUE;

        updateZoom();
    }

    private final void clampCamera() {
        int s = lightMap.getScale();
        int x = player.posX;
        int z = player.posZ;
        int screenW = width;
        int mapX = centerX - mulFixed(s, x) >> 15;
        int t = height;
        int mapY = centerY - mulFixed(s, z) >> 15;
        int mapS = s * 512 >> 15;
        if (mapX > 0) {
            x += div(mapX << 15, s);
            mapX = 0;
        } else if (mapX + mapS < screenW) {
            x -= div(screenW - (mapX + mapS) << 15, s);
            mapX = screenW - mapS;
        }
        if (mapY > 0) {
            z += div(mapY << 15, s);
            mapY = 0;
        } else if (mapY + mapS < t) {
            z -= div(t - (mapY + mapS) << 15, s);
            mapY = t - mapS;
        }
        lightMap.setPosition(mapX, mapY);
        posX = x;
        posZ = z;
        posY = lodScale * ((1 << 30) / s);
        invalidateAll();
    }

    private final void resetToTank() {
        removeChild(renderer.map);
        addChild(renderer);
        roll = 0;
        setDetailScale(4096);
        farLimit = 0x628000;
    }

    private final void loadSave() {
        saveData = new byte[24];

        if (!demoMode && target.checkBytes("tankace", saveData)) {
            side = readSaveWord(0);
            Tank.lives = readSaveWord(3);
            mission = readSaveWord(1);
            muted = (readSaveWord(5) != 0);
            difficulty = readSaveWord(2);

            if (difficulty < 0 || difficulty > 2) {
                difficulty = 0;
            }
        }
        if (side == 0) {
            side = 1;
            mission = 0;
            int tankHealth = 40;
            writeSaveWord(8, 20);
            writeSaveWord(9, 20);
            writeSaveWord(7, tankHealth);
        }

        int keyId = readSaveWord(4);
        if (keyId == 0) {
            long timestamp = System.currentTimeMillis();
            keyId = (int) (timestamp / 86400000L) & 0xffff;
            writeSaveWord(4, keyId);
        }

        String storeId = target.getName();
        if (storeId.length() == 0) {
            storeId = String.valueOf(keyId);
        }
        storeName = "ExampleSoft";
    }

    private final int readSaveWord(int i) {
        int j = i << 1;
        return (saveData[j] & 0xFF) + ((saveData[j + 1] & 0xFF) << 8);
    }

    private final void writeSave() {
        writeSaveWord(0, side);
        writeSaveWord(2, difficulty);
        writeSaveWord(3, Tank.lives);
        writeSaveWord(1, mission);
        writeSaveWord(5, muted ? 1 : 0);
        writeSaveWord(7, player.stage);
        writeSaveWord(8, player.reloadTimer >> 15);
        writeSaveWord(9, player.ammo);
        writeSaveWord(10, player.posX >> 15);
        writeSaveWord(11, player.posZ >> 15);
        if (!demoMode) {
            target.saveBytes("tankace", saveData);
        }
    }

    private final void writeSaveWord(int i, int j) {
        int k = i << 1;
        saveData[k] = (byte) j;
        saveData[k + 1] = (byte) (j >> 8);
    }

    SupplyTruck truckSprite;
    boolean touchControls;
    int playerCol;
    int playerRow;

    private final void updateEnemies() {
        updateTimer = updateTimer - frameTime;
        if (updateTimer > 0) {
            return;
        }
        updateTimer = 500;

        Body node = camera.bodies;

        Node marker = statusPanel.firstChild;

        while (node != null && marker != null) {
            int cw = node.code;
            if (cw > 1) {
                if (cw == 3 && (node.parent == null || node.posX > 327680000)) {
                    marker.setPosition(10000, 10000);

                } else {
                    int dx = node.posX - player.posX >> 2;
                    int dz = node.posZ - player.posZ >> 2;
                    int dist;

                    if (dx > 81920000 || node.parent == null) {
                        if (Tank.aimLimit == 3) {
                            dx = -0x320000;
                        } else {
                            dx = 0x320000;
                        }
                        dz = 0;
                    }

                    dist = distance(dx, dz);
                    int bearing = quadrantAngle(dx, dz, dist) - yaw;
                    if (dist > 0xf8000) {
                        dist = 0xf8000;
                    }

                    marker.setPosition(31 + (mulFixed(sin(bearing), dist) >> 15), 31 + (mulFixed(cos(bearing), dist) >> 15));
                    if (cw == 2) {
                        marker.fillColor = 0xffffc0c0;
                    } else {
                        marker.fillColor = 0xff80ff80;
                    }
                }
                marker = marker.nextSibling;
            }
            node = node.next;
        }
    }

    private final void spawnTarget(Node marker, int type) {
        updateTimer = 0;
        marker.code = type;
        Node sprite = new Node();
        sprite.width = 4;
        sprite.height = 4;
        statusPanel.addChild(sprite);
    }

    private final void beginMission(int id) {
        writeSaveWord(10, 0); // wipe out last position
        player.ammo = 20;
        player.reloadTimer = 10 << 16;
        player.stage = 40;
        mission = id;
        writeSaveWord(1, id);
        writeSave();
    }

    public final void onUpdate() {
        initGame();

        // show main menu at app start
        if (runMissionMap(true)) {
            while (runMissionMap(false)) {
            }
        }

        while (isActive()) {
            setupPlayer();

            Tank tank = player;
            Node turret = tank.turret;

            // reset turret rotation
            turret.yaw = 0;
            // reset gun elevation
            turret.pitch = 0;

            tank.moveTo(renderer.posX, 0, renderer.posZ);
            tank.yaw = renderer.yaw;
            tank.hasTurret = false;
            tank.endStep();

            if (statusPanel == null) {
                statusPanel = new Node();
            } else {
                statusPanel.clearChildren();
            }

            int STATUS_PANEL_FRAME_OFFSET_X = 64;
            int STATUS_PANEL_FRAME_OFFSET_Y = 0;
            statusPanel.setPosition(width - STATUS_PANEL_FRAME_OFFSET_X - STATUS_PANEL_FRAME_OFFSET_Y, STATUS_PANEL_FRAME_OFFSET_Y);
            statusPanel.setSprite(sprites, 45);
            if (tankView || driveMenu.mode == 0) {
                addChild(statusPanel);
            }

            camera.addBody(tank);

            followPlayer();
            addChild(tank);

            int rivals = 1;

            for (int i = 0; i < rivals; i++) {
                spawnRival();
            }

            boolean isPenal = isLocked();

            int tirElapsed = readSaveWord(10);
            if (tirElapsed == 0 || isPenal) {
                if (isPenal) {
                    tank.stage = 47;
                    tank.ammo = 10;
                } else {
                    if (tank.stage > 40) {
                        tank.stage = 40;
                    }

                    if (tank.ammo < 20) {
                        tank.ammo = 20;
                    }
                }

                if (tank.reloadTimer < 10 << 16) {
                    tank.reloadTimer = 10 << 16;
                }

                int dir = tank.yaw + randomRange(-2730, 2730);
                rival.moveTo(tank.posX + sin(dir) * 60, 0, tank.posZ - cos(dir) * 60);
            }

            {
                truckSprite = new SupplyTruck();
                truckSprite.setup(this, sprites, "truck", 586, 0, 0, 0, 0, 0, 1);
                truckSprite.target = tank;
                truckSprite.stage = -1;
                spawnTarget(truckSprite, 3);
                if (!isPenal) {
                    camera.addBody(truckSprite);
                }
            }

            redrawAll();

            int idleCounter = 0;
            boolean repositionNeeded = false;
            boolean isMissionPassed = false;

            boolean fullScreen = driveMenu.mode != 0;

            while (isActive()) {
                updateViewport();
                char c = pollChar();

                Dialog menu = player.hasTurret ? aimMenu : driveMenu;

                // movement timeout for prompts
                if (c == 0) {
                    idleCounter += frameTime;
                    if (idleCounter > 500) {
                        if (tankView) {
                            if (isMarked('\u0005')) {
                                Node selected = menu.getCurrentNode();
                                if (selected != null) {
                                    int selectedId = selected.getKey();
                                    if (selectedId == 50 || selectedId == 52 || selectedId == 54 || selectedId == 56) {
                                        c = '\u0005';
                                    }

                                }
                            }
                        } else if (tileStride != 0 && isMarked('\u0005')) {
                            c = '\u0005';
                        } else if (idleCounter > 1000 && tank.hasTurret && (isMarked('\u0003') || isMarked('2'))) {
                            c = '9';
                        }
                    }
                    if (c == 0 && fullScreen) {
                        menu.expireHighlight(tileStride, tileOffset);
                    }
                } else {
                    idleCounter = 0;
                }

                if (!fullScreen) {
                    tank.retreating = tankView;
                }

                tank.aiMode = c;

                while (c != 0) {
                    if (c == '\u0005' && tileStride != 0) {
                        // show menu if pen has touched
                        if (fullScreen) {
                            if (tankView) {
                                if (tankView && hud.contains(tileStride, tileOffset)) {
                                    tankView = false;
                                    layoutMenu();
                                    c = 0;
                                } else {
                                    c = menu.handleInput(c, tileStride, tileOffset);
                                }
                            } else {
                                int TM_BUTTON_SIZE = (width >> 2);
                                int TM_BUTTON_X = tileStride / TM_BUTTON_SIZE;
                                int TM_BUTTON_Y = (height - tileOffset) / TM_BUTTON_SIZE;
                                if (TM_BUTTON_Y == 0) {
                                    if (TM_BUTTON_X == 0) {
                                        c = menu.handleInput(c, tileStride, tileOffset);
                                    } else if (TM_BUTTON_X == 1) {
                                        c = '\u0001';
                                    } else if (TM_BUTTON_X == 2) {
                                        c = '\u0002';
                                    } else {
                                        c = '\u0005';
                                    }
                                } else if (TM_BUTTON_Y == 1 && TM_BUTTON_X == 3) {
                                    c = '\u0004';
                                } else if (TM_BUTTON_Y == 2 && TM_BUTTON_X == 3) {
                                    c = '\u0003';
                                } else {
                                    c = '*';
                                }
                            }

                            tank.aiMode = c;

                        } else if (menu.contains(tileStride, tileOffset)) {
                            c = menu.handleInput(c, tileStride, tileOffset);
                            tank.aiMode = c;
                        } else if (!touchControls || !tankView || tileStride <= menu.boundLeft - 32) {
                            exitTankView();

                            int MOUSE_CELL_W = width / 3;
                            int MOUSE_CELL_H = height / 3;

                            if (tileOffset < MOUSE_CELL_H) {
                                c = '\u0003';
                            } else if (tileStride < MOUSE_CELL_W) {
                                c = '\u0001';
                            } else if (tileStride > (MOUSE_CELL_W << 1)) {
                                c = '\u0002';
                            } else if (tileOffset > (MOUSE_CELL_H << 1)) {
                                c = '\u0004';
                            }

                        }
                    } else if (tankView) {
                        c = menu.handleInput(c, 0, 0);
                    }

                    tank.aiMode = c;

                    switch (c) {
                        case '\u0006':
                        case '\b':
                        case '\u000b':
                        case '0':
                            playSound("stinger5");
                            if (tankView) {
                                menu.detach();
                                hud.detach();
                                statusPanel.detach();
                                if (mainMenu()) {
                                    isMissionPassed = true;
                                }

                                tank = player; // player may have changed
                                turret = tank.turret;

                                exitTankView();
                                break;
                            }
                            tankView = true;
                            layoutMenu();
                            break;

                        case '*':
                            if (tankView) {
                                exitTankView();
                                break;
                            }
                            tankView = true;
                            layoutMenu();
                            break;

                        case '2':
                            if (!fullScreen && tank.turretSpeed >= 327660 && !tank.hasTurret) {
                                exitTankView();
                            }
                            break;

                        case '3':
                            playSound("stinger5");
                            tank.hasTurret = false;
                            if (renderer.isAttached()) {
                                enterMissionView();
                            } else {
                                resetToTank();
                                repositionNeeded = true;
                            }
                            if (fullScreen) {
                                layoutMenu();
                                break;
                            }
                            exitTankView();
                            break;

                        case '9':
                            playSound("stinger5");
                            if (!renderer.isAttached()) {
                                resetToTank();
                            }
                            repositionNeeded = true;
                            tank.hasTurret = (!tank.hasTurret);
                            if (tank.hasTurret) {
                                tank.turretSpeed = 0;
                            }
                            if (!fullScreen) {
                                tankView = false;
                            }
                            layoutMenu();
                            break;

                        default:
                            break;
                    }

                    c = pollChar();
                    if (c != 0) {
                        idleCounter = 0;
                    }
                }

                if (!isMissionPassed) {
                    camera.simulate(frameTime);
                    updateEnemies();

                    updateHud();

                    if (lightMap.isAttached()) {
                        // clamp map scrolling
                        if (turret.boundLeft <= 0 || turret.boundRight > width || turret.boundTop <= 0 || turret.boundBottom > height) {
                            clampCamera();
                        }
                        renderer.setAngle(tank.yaw);

                        present();
                    } else {
                        if (needsReposition()) {
                            repositionNeeded = true;
                        }

                        if (repositionNeeded) {
                            if (!player.hasTurret) {
                                playSoundThrottled("motor", 1200);
                            }
                            followPlayer();
                            redrawAll();
                            repositionNeeded = false;
                        } else {
                            present();
                        }
                    }

                    boolean victory = Tank.lives == 0 && tank.isAttached();
                    if (victory || !tank.isAttached() || tank.reloadTimer == 0) {
                        driveMenu.detach();
                        aimMenu.detach();

                        for (int j = 0; j < 2000;) {
                            j += frameTime;
                            camera.simulate(frameTime);
                            present();
                        }

                        if (isLocked()) {
                            showUnlockScreen();
                        } else {
                            fadeOut(2000);

                            if (victory) {
                                playSound("music3");
                            }
                            if ((side == 2) == victory) {
                                mission++;
                            } else {
                                mission--;
                            }

                            writeSave();
                        }
                        isMissionPassed = true;
                    }
                }

                if (isMissionPassed) {
                    tank.hasTurret = false;
                    tank.turretSpeed = 0;
                    tank.posX = 0;
                    writeSaveWord(10, 0); // wipe out last position
                    if (lightMap.isAttached()) {
                        resetToTank();
                    }
                    while (runMissionMap(false)) {
                    }
                    break;
                }
            }
        }
        writeSave();

        onIdle();

        target.exit();
    }

    public final boolean updateViewport() {
        boolean sizeDirty = false;
        while (true) {
            if (super.updateViewport()) {
                sizeDirty = true;
                if (renderer != null) {
                    renderer.scale = lodScale;
                    renderer.resize(width, height);
                    renderer.setHorizon(height >> 3);
                    renderer.initPalette(22933, 3381759);

                    if (lightMap.isAttached()) {
                        updateZoom();
                    }
                }
                if (mapNode != null) {
                    updateMapScroll();
                } else if (driveMenu != null && driveMenu.isAttached() || aimMenu != null && aimMenu.isAttached()) {
                    layoutMenu();
                    if (statusPanel != null) {
                        statusPanel.setPosition(width - 64 - 4, 4);
                    }
                }
            }
            if (busy && isActive()) {
                present();
            } else {
                return sizeDirty;
            }
        }
    }

    private final void updateHud() {
        Tank tank = player;
        boolean isScavenging = truckSprite.suppliesLeft > 0;

        boolean dirty = tankView;
        if (tank.reloadTimer > (10 << 16) / 4 && !isScavenging) {
            fadeIn(fuelLabel);
        } else {
            dirty = true;
            fuelLabel.setAlpha(0x8000);
        }

        if (!isScavenging && (tank.ammo > 5 || tank.ammo == roundsLabel.getValue())) {
            fadeIn(roundsLabel);
        } else {

            if (tank.ammo < 0) {
                tank.ammo = 0;
            }

            dirty = true;
            roundsLabel.setAlpha(0x8000);
        }

        int health = 50 - tank.stage;

        if (health < 0) {
            health = 0;
        } else if (health > 99) {
            health = 99;
        }

        if (!isScavenging && (health >= 5 || health == armorLabel.getValue())) {
            fadeIn(armorLabel);
        } else {
            dirty = true;
            armorLabel.setAlpha(0x8000);
        }

        if (Tank.lives != enemyLabel.getValue()) {
            dirty = true;
            enemyLabel.setAlpha(0x8000);
        } else {
            fadeIn(enemyLabel);
        }

        if (!hud.isAttached()) {
            if (dirty) {
                addChild(hud);
            } else {
                return;
            }
        }

        if (isScavenging) {
            if (truckSprite.timer > (8 << 12) / 4) {
                truckSprite.timer = 0;
                truckSprite.suppliesLeft--;
                if (tank.reloadTimer < 1310720) {
                    tank.reloadTimer += (1 << 14);
                }
                if (!isLocked()) {
                    if (tank.ammo <= 97) {
                        tank.ammo += 2;
                    }
                    if (tank.stage > 20) {
                        tank.stage--;
                    }
                }
            }
        }

        enemyLabel.setValue(Tank.lives);
        armorLabel.setValue(health);
        int fuel = tank.reloadTimer >> 15;
        if (fuel < 0) {
            fuel = 0;
        }
        fuelLabel.setValue(fuel);
        roundsLabel.setValue(tank.ammo);

        if (!dirty) {
            // hide the counters again once the player gives a command
            if (tank.aiMode != '\0') {
                hud.detach();
            }
        }
    }

    private final void spawnRival() {
        int type;
        if (side == 2) {
            if (playerCol < 6) {
                type = 1;
            } else {
                type = 3;
            }
        } else {
            type = 2;
        }

        Tank enemy = createTank(type, 2);
        spawnTarget(enemy, 2);
        rival = enemy;
        enemy.target = player;
        enemy.respawn();
        addChild(enemy);
        camera.addBody(enemy);
        enemy.endStep();
    }

    private final Tank createTank(int code, int hitPoints) {
        Tank tank = new Tank();

        if (code == 2) {
            tank.setup(this, sprites, "tiger", 649, 0, 0, -148889, 72688, 46079, hitPoints);
        } else if (code == 1) {
            tank.setup(this, sprites, "Sherman", 750, 0, 0, -148889, 87000, 38250, hitPoints);
        } else {
            tank.setup(this, sprites, "t34", 561, 0, 0, -148889, 77418, 37587, hitPoints);
        }

        return tank;
    }

    private final boolean needsReposition() {
        Tank tank = player;
        Node turret = tank.turret;
        int cx = turret.boundLeft + turret.boundRight >> 1;
        int cy = turret.boundTop;
        int distance = distance(posX - tank.posX, posZ - tank.posZ);

        // the tank is on screen and close to the camera
        if (cx >= 0 && cx <= width && (cy <= height || tank.turretSpeed > 0) && distance <= 1965960) {
            if (tank.turretSpeed >= 163830) {
                return false;
            }
            int angle = tank.yaw;
            if (tank.hasTurret) {
                angle += turret.yaw;
            }
            int rotY = angle - renderer.yaw & 0x7fff;
            if (rotY > (1 << 14)) {
                rotY -= 1 << 15;
            }
            if (rotY >= -5460 && rotY <= 5460
                    || isMarked('\u0001')
                    || isMarked('4')
                    || isMarked('\u0005')
                    || isMarked('\u0002')
                    || isMarked('6')) {
                return false;
            }
            return true;
        }
        return true;
    }

    private final void showUnlockScreen() {
        String purchasePath = "http://www.shop.example/tank/mwap";
        target.setName(purchasePath);

        Node panel = new Node();
        panel.setColor(0x80606080);
        panel.addLine("Buy key to unlock");
        panel.addLine("PIN: J2ME");
        final int CODE_LENGTH = 6;
        TextLabel key = panel.addInput("Enter key: ", CODE_LENGTH + 1);
        StringBuffer b = new StringBuffer("_");
        key.showBuffer(b);
        int cursor = 0;

        if (Dialog.prefixEnabled) {
            int padTop = panel.height + 16;
            panel.height = padTop + 128;
            int panelW = panel.width;
            int RS = (panelW >> 1) - 4;
            new Node(panel, sprites, 40, RS, padTop + 8);
            new Node(panel, sprites, 34, RS, padTop + 128 - 24);
            padTop += 54;
            new Node(panel, sprites, 39, RS, padTop);
            new Node(panel, sprites, 36, 16, padTop);
            new Node(panel, sprites, 38, panelW - 16 - 8, padTop);
        }

        addCentered(panel);

        while (isActive()) {
            if (updateViewport()) {
                panel.detach();
                addCentered(panel);
            }

            char c = pollChar();

            if (c == 5 && tileStride != 0) {
                c = 0;
                Node buttons = panel.firstChild;
                while (buttons != null) {
                    int icon = buttons.frameIndex;
                    if (icon != -1) {
                        if (buttons.hitTest(tileStride, tileOffset, 16)) {
                            switch (icon) {
                                case 40:
                                    c = 3;
                                    break;

                                case 34:
                                    c = 4;
                                    break;

                                case 36:
                                    c = 1;
                                    break;

                                case 38:
                                    c = 2;
                                    break;

                                case 39:
                                    c = 5;
                                    break;
                            }
                        }
                    }
                    buttons = buttons.nextSibling;
                }

                tileStride = 0;
            }

            boolean prev = c == 3;
            if (prev || c == 4) {
                if (cursor > 0) {
                    cursor--;
                    char d = b.charAt(cursor);
                    b.deleteCharAt(cursor);
                    if (prev) {
                        if (d == '9') {
                            c = '0';
                        } else {
                            c = (char) (d + 1);
                        }
                    } else {
                        if (d == '0') {
                            c = '9';
                        } else {
                            c = (char) (d - 1);
                        }
                    }
                } else {
                    c = '0';
                }
            } else if (c == 2) {
                if (cursor < CODE_LENGTH) {
                    c = '0';
                }
            }

            if (c >= '0' && c <= '9') {
                if (cursor == CODE_LENGTH) {
                    b.deleteCharAt(0);
                    cursor--;
                }
                b.insert(cursor++, c);
                key.showBuffer(b);
            } else if (c == 1 || c == 8 || c == 127 || c == '\b') {
                if (cursor > 0) {
                    cursor--;
                    b.deleteCharAt(cursor);
                    key.showBuffer(b);
                }
            } else {
                if (c == 5 || c == 10) {
                    if (cursor > 1) {
                        b.deleteCharAt(cursor);
                        if (b.length() == CODE_LENGTH) {
                            int product = Integer.parseInt(b.toString());
                            if (product == readSaveWord(6)) {
                                keyHits++;
                            } else {
                                keyHits = 0;
                                writeSaveWord(6, product);
                            }

                            writeSave();
                        }
                    }
                    break;
                } else if (c == 6) {
                    break;
                }
            }
            flush();
            syncFrame(64);
        }

        panel.detach();
        panel.clearChildren();
        if (b.length() > 1 && isLocked()) {
            Node warning = new Node();
            warning.setColor(0x80606080);
            warning.addLine("The key and PIN");
            warning.addLine("do not agree.");
            warning.addLine("Both must match");
            warning.addLine("purchase info.");

            addCentered(warning);
            flush();
            while (pollChar() == 0 && isActive()) {
                syncFrame(64);
            }
            removeChild(warning);
            warning.clearChildren();
        }

    }

    private final void pauseBriefly(int timeout) {
        char c;
        flush();
        tileStride = 0;
        tileOffset = 0;

        while (!updateViewport()) {
            syncFrame(64);
            timeout -= frameTime;
            c = super.pollChar();
            if (c == '\u0005' || c == '\u0006'
                    || c == '\b' || c == ' ' || c == '5' || c == '\n' || !isActive() || timeout <= 0) {
                break;
            }
        }
    }
}
