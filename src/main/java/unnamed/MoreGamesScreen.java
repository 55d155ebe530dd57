/*
 * Shows a full-screen list of products, one at a time, each with optional buy and cat buttons.
 * loadData decodes product names and text ids from a byte table. readConfig matches them against
 * the MG_Impl and MG_PRODUCTS application properties, and selectProduct works out the buttons and
 * the bottom-up layout each time the selection changes. The host calls loadData, then setImages,
 * then init (isEnabled may be asked first), and then feeds keys through addKey and calls update
 * and render each frame until isActive turns false. update moves between browsing, confirming a
 * link and showing a message; confirming opens the chosen URI with platformRequest and then
 * destroys the MIDlet.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.midlet.MIDlet;

public abstract class MoreGamesScreen {
    /**
     * Arrow animation length: blinkTimer counts 6, 5 … 0 and then reloads, so one cycle lasts
     * seven rendered browsing frames.
     */
    private static final byte BLINK_PERIOD;
    /**
     * Arrow size in pixels: each arrow is filled with columns i = 0..8 of height 2i+1, so it is 9
     * pixels wide and 17 tall.
     */
    private static final byte ARROW_SIZE;
    /**
     * Equals 14; selectProduct trims half of it, 7 pixels, from the title wrap width when there is
     * no product image.
     */
    private static final byte SIDE_MARGIN;
    /**
     * Key bits collected by addKey since the last update; update tests them against fixed masks
     * and then clears them all.
     */
    private int pressedKeys;
    /**
     * Controls whether soft key labels are drawn and whether selectProduct reserves a bar for them
     * at the bottom.
     */
    private boolean softKeysVisible;
    private PackedString leftSoftKey;
    private PackedString rightSoftKey;
    private MIDlet midlet;
    /**
     * Objects handed to SceneFactory.setFont by index: 0 for titles and messages, 1 for an
     * unselected button, 2 for a selected one, 3 for soft keys and 4 for the top bar.
     */
    private Object[] images;
    private boolean active;
    private ImageHolder productImage;
    /**
     * Position in productIndexes, that is, in the order the products are listed in MG_PRODUCTS.
     */
    private int selectedIndex;
    /**
     * Index into productNames, or -1 when the selected entry is the LOG entry.
     */
    private int selectedProductId;
    /**
     * URI that state 1 opens when confirmed; set from buyUris or catUris when a button is
     * activated.
     */
    private String pendingUri;
    /**
     * Which button is highlighted and acted on: 0 the buy button, 1 the cat button, 2 none, in
     * which case the left soft key is hidden and activation does nothing.
     */
    private int softKeyMode;
    /**
     * Set per product by selectProduct from implType and that product's URIs.
     */
    private boolean hasBuyButton;
    private boolean hasCatButton;
    /**
     * Filled by loadData; readConfig matches MG_PRODUCTS items against these names.
     */
    private String[] productNames;
    private short[] productIconIds;
    private short[] buyIconIds;
    private short[] titleIds;
    /**
     * Text ids read by loadData and resolved into drawables by init; both arrays have 11 slots.
     */
    private short[] drawableIds;
    private PackedString[] drawables;
    /**
     * One entry per kept MG_PRODUCTS item: a productNames index, or -1 for LOG. Stays null if
     * readConfig returns before building it, so the next isEnabled or init call reads the
     * properties again.
     */
    private int[] productIndexes;
    /**
     * Parallel to productIndexes; each entry is the trimmed MG_BUYURI_ or MG_CATURI_ property for
     * that item, or null.
     */
    private String[] buyUris;
    private String[] catUris;
    /**
     * 0 disabled, 1 for MG_Impl "static", 2 for "wap", 3 for "wapstatic", compared after
     * lower-casing.
     */
    private int implType;
    /**
     * 0 browsing products, 1 asking to confirm opening pendingUri, 2 showing a message with only
     * the right soft key.
     */
    private int state;
    /**
     * True when the free space above the product can hold the top bar; decided in selectProduct.
     */
    private boolean showTopBar;
    /**
     * Wrapped lines from SceneFactory.wrapText; element 0 is used as the line count, both when
     * drawing and when sizing the layout.
     */
    private short[] buyLabel;
    private short[] catLabel;
    private short[] productLabel;
    private PackedString productTitle;
    private PackedString productIcon;
    private PackedString buyIcon;
    /**
     * Height of the top bar: the images[4] font height minus its line offset, plus two pixels.
     */
    private int topBarHeight;
    /**
     * Width shared by both buttons: at least four fifths of the screen, widened to fit either
     * label.
     */
    private int buttonWidth;
    /**
     * Counts down once per rendered browsing frame; half its value shifts the arrows toward the
     * centre, making them bob.
     */
    private int blinkTimer;
    /**
     * Y positions computed bottom-up by selectProduct, then moved up to share the leftover space.
     */
    private int productY;
    private int productCenterY;
    private int titleY;
    private int buyY;
    private int catY;
    /**
     * Height reserved for soft key labels, 0 when they are hidden; also used to centre the state 1
     * and 2 messages.
     */
    private int softKeyBarHeight;
    private int screenHeight;
    private int screenWidth;
    /**
     * Painter colour at the start of render; restored after each coloured fill so that text keeps
     * the caller's colour.
     */
    private int savedColor;
    
    public MoreGamesScreen(final int screenWidth, final int screenHeight) {
        this.pressedKeys = 0;
        this.softKeysVisible = true;
        this.leftSoftKey = null;
        this.rightSoftKey = null;
        this.midlet = null;
        this.images = null;
        this.active = false;
        this.productImage = null;
        this.selectedIndex = 0;
        this.selectedProductId = 0;
        this.pendingUri = null;
        this.softKeyMode = 0;
        this.hasBuyButton = true;
        this.hasCatButton = true;
        this.productNames = null;
        this.productIconIds = null;
        this.buyIconIds = null;
        this.titleIds = null;
        // 11 slots, matching the 11 text ids loadData reads after the product tables.
        this.drawableIds = new short[11];
        this.drawables = new PackedString[11];
        this.productIndexes = null;
        this.buyUris = null;
        this.catUris = null;
        this.implType = 0;
        this.state = 0;
        this.showTopBar = false;
        this.buyLabel = null;
        this.catLabel = null;
        this.productLabel = null;
        this.productTitle = null;
        this.productIcon = null;
        this.buyIcon = null;
        this.topBarHeight = 0;
        this.buttonWidth = 0;
        this.blinkTimer = MoreGamesScreen.BLINK_PERIOD;
        this.productY = 0;
        this.productCenterY = 0;
        this.titleY = 0;
        this.buyY = 0;
        this.catY = 0;
        this.softKeyBarHeight = 0;
        this.screenHeight = -1;
        this.screenWidth = -1;
        this.savedColor = 0;
        // Every layout value in selectProduct is derived from these two sizes.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
    
    /**
     * Returns the image for a productNames entry, or for "LOG", and is called on each selection
     * change. Returning null makes the screen draw the productIcon text in place of the image,
     * with the arrows at the screen edges.
     */
    public abstract ImageHolder loadProductImage(final String product);
    
    /**
     * Resets the screen to the first product in browsing state each time it is entered. images
     * must already be set, because selectProduct and the label wrapping take fonts from it.
     */
    public final void init() {
        // readConfig reads productNames, so loadData must have run first.
        if (this.productIndexes == null) {
            this.readConfig();
        }
        // Text objects are fetched again on each init from the ids loadData stored.
        for (int i = 0; i < this.drawables.length; ++i) {
            this.drawables[i] = SceneFactory.getText(this.drawableIds[i], (PackedString)null);
        }
        this.selectedIndex = 0;
        this.active = true;
        this.state = 0;
        // Works out buttons, soft keys and layout for the first entry.
        this.selectProduct(0);
        SceneFactory.setFont(this.images[0]);
        // Wrapped once here because the state 2 and state 1 messages do not depend on the selected
        // product; drawables[0] goes with buyLabel and drawables[4] with catLabel, 5 pixels in
        // from each side.
        this.buyLabel = SceneFactory.wrapText(this.drawables[0], null, this.screenWidth - 10, (short)124);
        this.catLabel = SceneFactory.wrapText(this.drawables[4], null, this.screenWidth - 10, (short)124);
    }
    
    /**
     * Handles the keys gathered since the last call. Within a state only the first matching key
     * group acts and all bits are then dropped, so a press that enters state 1 cannot also confirm
     * it.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                // Previous product, wrapping round: with 3 products, index 0 goes to 2.
                if ((this.pressedKeys & 0x804) != 0x0 && this.productIndexes.length > 0) {
                    if (--this.selectedIndex < 0) {
                        this.selectedIndex = this.productIndexes.length - 1;
                    }
                    this.selectedProductId = this.productIndexes[this.selectedIndex];
                    this.selectProduct(this.selectedIndex);
                    break;
                }
                // Next product, wrapping round: with 3 products, index 2 becomes (2+1)%3 = 0.
                if ((this.pressedKeys & 0x2008) != 0x0 && this.productIndexes.length > 0) {
                    this.selectedIndex = ++this.selectedIndex % this.productIndexes.length;
                    this.selectedProductId = this.productIndexes[this.selectedIndex];
                    this.selectProduct(this.selectedIndex);
                    break;
                }
                // Moves the highlight to the other button, only when the entry has both; with just
                // two buttons, either key group toggles.
                if (((this.pressedKeys & 0x201) != 0x0 || (this.pressedKeys & 0x8002) != 0x0) && this.productIndexes.length > 0 && this.hasBuyButton && this.hasCatButton) {
                    if (this.softKeyMode == 1) {
                        this.softKeyMode = 0;
                        break;
                    }
                    this.softKeyMode = 1;
                    break;
                }
                else if ((this.pressedKeys & 0x80040) != 0x0) {
                    this.active = false;
                    break;
                }
                else if ((this.pressedKeys & 0x1030) != 0x0) {
                    if (this.softKeyMode == 0) {
                        // The buy button always leads to the confirmation state with its own URI.
                        this.pendingUri = this.buyUris[this.selectedIndex];
                        this.leftSoftKey = this.drawables[7];
                        this.rightSoftKey = this.drawables[8];
                        this.state = 1;
                        break;
                    }
                    if (this.softKeyMode == 1) {
                        // With MG_Impl static, or wapstatic and no cat URI for this entry, no URI
                        // is opened; state 2 shows the drawables[0] message instead.
                        if (this.implType == 1 || (this.implType == 3 && (this.catUris[this.selectedIndex] == null || this.catUris[this.selectedIndex].compareTo("") == 0))) {
                            this.leftSoftKey = null;
                            this.rightSoftKey = this.drawables[6];
                            this.state = 2;
                            break;
                        }
                        this.leftSoftKey = this.drawables[7];
                        this.rightSoftKey = this.drawables[8];
                        this.pendingUri = this.catUris[this.selectedIndex];
                        this.state = 1;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                // Backing out restores the browsing soft keys drawables[5] and drawables[6].
                if ((this.pressedKeys & 0x80040) != 0x0) {
                    this.leftSoftKey = this.drawables[5];
                    this.rightSoftKey = this.drawables[6];
                    this.state = 0;
                }
                else if ((this.pressedKeys & 0x20) != 0x0) {
                    // Exceptions from platformRequest are ignored, so the MIDlet is still stopped
                    // and destroyed afterwards.
                    try {
                        this.midlet.platformRequest(this.pendingUri);
                    }
                    catch (Exception ex) {}
                    try {
                        SDKMIDlet.stop();
                        this.midlet.notifyDestroyed();
                    }
                    catch (Exception ex2) {}
                }
                break;
            }
            case 2: {
                if ((this.pressedKeys & 0x80040) != 0x0) {
                    this.leftSoftKey = this.drawables[5];
                    this.rightSoftKey = this.drawables[6];
                    this.state = 0;
                    break;
                }
                break;
            }
        }
        // Keys are consumed every frame, including ones that matched nothing.
        this.pressedKeys = 0;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    /**
     * Paints the background, then the current state's content, then the soft key labels on top.
     */
    public final void render(final Painter painter) {
        this.savedColor = painter.graphics.getColor();
        this.paintBackground(painter);
        painter.setColor(this.savedColor);
        switch (this.state) {
            case 0: {
                // The arrow animation advances only while browsing frames are rendered, not in
                // update.
                if (--this.blinkTimer < 0) {
                    this.blinkTimer = MoreGamesScreen.BLINK_PERIOD;
                }
                // The bar text, drawables[9], is drawn centred one pixel below the top.
                if (this.showTopBar) {
                    painter.setColor(-16757361);
                    SceneFactory.setFont(this.images[4]);
                    painter.fillRect(0, 0, this.screenWidth, this.topBarHeight);
                    painter.setColor(this.savedColor);
                    SceneFactory.drawText(this.drawables[9], this.screenWidth >> 1, 1, SceneFactory.HCENTER | SceneFactory.TOP);
                }
                if (this.productImage != null) {
                    painter.drawImage(this.productImage, this.screenWidth >> 1, this.productY, SceneFactory.HCENTER | SceneFactory.TOP);
                    if (this.productIndexes.length > 1) {
                        // Each arrow is centred in the margin beside the image: with screen 176
                        // and image 96, (176-96)>>2 = 20, so the left tip is at 16 and the right
                        // tip at 160, and each arrow reaches 8 pixels toward the image.
                        this.drawLeftArrow(painter, (this.screenWidth - this.productImage.image.getWidth() >> 2) - (MoreGamesScreen.ARROW_SIZE >> 1), this.productCenterY);
                        this.drawRightArrow(painter, this.screenWidth - (this.screenWidth - this.productImage.image.getWidth() >> 2) + (MoreGamesScreen.ARROW_SIZE >> 1), this.productCenterY);
                    }
                    SceneFactory.setFont(this.images[0]);
                    SceneFactory.drawTextLines(this.productTitle, this.productLabel, 1, this.productLabel[0], this.screenWidth >> 1, this.titleY, SceneFactory.HCENTER | SceneFactory.TOP);
                }
                else {
                    SceneFactory.setFont(this.images[0]);
                    // Without an image, the productIcon text takes the image's place and the
                    // arrows move to the screen edges, 1 pixel in.
                    SceneFactory.drawText(this.productIcon, this.screenWidth >> 1, this.productY, SceneFactory.HCENTER | SceneFactory.TOP);
                    SceneFactory.drawTextLines(this.productTitle, this.productLabel, 1, this.productLabel[0], this.screenWidth >> 1, this.titleY, SceneFactory.HCENTER | SceneFactory.TOP);
                    if (this.productIndexes.length > 1) {
                        this.drawLeftArrow(painter, 1, this.productCenterY);
                        this.drawRightArrow(painter, this.screenWidth - 1, this.productCenterY);
                    }
                }
                // The buy button is labelled drawables[10] and the cat button buyIcon; each is
                // drawn highlighted when softKeyMode selects it.
                if (this.hasBuyButton) {
                    this.drawButton(painter, this.buyY, this.buttonWidth, this.drawables[10], this.softKeyMode == 0);
                }
                if (this.hasCatButton) {
                    this.drawButton(painter, this.catY, this.buttonWidth, this.buyIcon, this.softKeyMode == 1);
                    break;
                }
                break;
            }
            case 1: {
                SceneFactory.setFont(this.images[0]);
                // (screenHeight - softKeyBarHeight) >> 1 centres the message in the area above the
                // soft key bar.
                SceneFactory.drawTextLines(this.drawables[4], this.catLabel, 1, this.catLabel[0], this.screenWidth >> 1, this.screenHeight - this.softKeyBarHeight >> 1, SceneFactory.HCENTER | SceneFactory.VCENTER);
                break;
            }
            case 2: {
                SceneFactory.setFont(this.images[0]);
                SceneFactory.drawTextLines(this.drawables[0], this.buyLabel, 1, this.buyLabel[0], this.screenWidth >> 1, this.screenHeight - this.softKeyBarHeight >> 1, SceneFactory.HCENTER | SceneFactory.VCENTER);
                break;
            }
        }
        // Labels are anchored at the bottom corners, 2 pixels in, using the images[3] font; a null
        // label (the left key in softKeyMode 2 or in state 2) is skipped.
        if (this.softKeysVisible) {
            SceneFactory.setFont(this.images[3]);
            if (this.leftSoftKey != null) {
                SceneFactory.drawText(this.leftSoftKey, 2, this.screenHeight + SceneFactory.getLineOffset() - 2, SceneFactory.LEFT | SceneFactory.BOTTOM);
            }
            if (this.rightSoftKey != null) {
                SceneFactory.drawText(this.rightSoftKey, this.screenWidth - 2, this.screenHeight + SceneFactory.getLineOffset() - 2, SceneFactory.RIGHT | SceneFactory.BOTTOM);
            }
        }
    }
    
    /**
     * Must be called before init, because init and every selectProduct call take fonts from this
     * array.
     */
    public final void setImages(final Object[] images) {
        this.images = images;
    }
    
    /**
     * Keys are ORed in only while the screen is active, so several presses between updates all
     * reach the next update; always returns 0.
     */
    public final byte addKey(final int keys) {
        if (this.active) {
            this.pressedKeys |= keys;
        }
        return 0;
    }
    
    /**
     * Decodes the product table: after the count byte come the names, each as a length byte
     * followed by its bytes, then three tables of 2-byte ids (product icon, buy icon, title) with
     * count entries each, then 11 text ids.
     */
    public final void loadData(final byte[] array) {
        // byte 1 holds the product count, names start at byte 2
        int offset = 1;
        // The count is read as a signed byte, so it must be 0 to 127.
        final int count = array[offset];
        ++offset;
        this.productNames = new String[count];
        this.productIconIds = new short[count];
        this.buyIconIds = new short[count];
        this.titleIds = new short[count];
        for (int i = 0; i < count; ++i) {
            // Name lengths are signed bytes too, so each name must be at most 127 bytes; the bytes
            // are decoded with the platform's default encoding.
            final int length = array[offset];
            ++offset;
            this.productNames[i] = new String(array, offset, length);
            offset += length;
        }
        // The three id tables follow one another, each count*2 bytes long, so the buy id for entry
        // j lies count*2 bytes after its icon id and the title id count*4 bytes after it. With 3
        // products: icon at offset, buy at offset+6, title at offset+12.
        final int buyOffset = count << 1;
        final int titleOffset = count << 2;
        for (int j = 0; j < count; ++j) {
            this.productIconIds[j] = SceneFactory.readShort(array, offset);
            this.buyIconIds[j] = SceneFactory.readShort(array, offset + buyOffset);
            this.titleIds[j] = SceneFactory.readShort(array, offset + titleOffset);
            offset += 2;
        }
        // offset has moved past the icon table (count*2 bytes), so adding count*4 skips the other
        // two tables and lands on the first of the 11 text ids.
        int idOffset = offset + titleOffset;
        for (int k = 0; k < this.drawables.length; ++k) {
            this.drawableIds[k] = SceneFactory.readShort(array, idOffset);
            idOffset += 2;
        }
    }
    
    /**
     * Reads the application properties on first use; true when MG_Impl holds a recognised value
     * and MG_PRODUCTS names at least one known product or LOG.
     */
    public final boolean isEnabled() {
        if (this.productIndexes == null) {
            this.readConfig();
        }
        return this.implType != 0;
    }
    
    /**
     * Can be overridden; the default clips to the whole screen and fills it with a single colour,
     * and render restores the caller's colour afterwards.
     */
    protected void paintBackground(final Painter painter) {
        painter.setClip(0, 0, this.screenWidth, this.screenHeight);
        painter.setColor(-1);
        painter.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Sets implType and builds productIndexes, buyUris and catUris from the MIDlet's application
     * properties; needs productNames from loadData.
     */
    private void readConfig() {
        this.midlet = (SDKMIDlet) SceneFactory.midlet;
        final String appProperty;
        if ((appProperty = this.getAppProperty("MG_Impl")) == null) {
            this.implType = 0;
            return;
        }
        final String lowerCase;
        // Any unrecognised MG_Impl value disables the screen and leaves productIndexes null.
        if (!(lowerCase = appProperty.toLowerCase()).equals("static")) {
            if (lowerCase.equals("wap")) {
                this.implType = 2;
            }
            else {
                if (!lowerCase.equals("wapstatic")) {
                    this.implType = 0;
                    return;
                }
                this.implType = 3;
            }
        }
        else {
            this.implType = 1;
        }
        // MG_PRODUCTS is a comma-separated list of names; a missing or empty list disables the
        // screen.
        final String products = this.getAppProperty("MG_PRODUCTS");
        if (products != null && products.length() != 0) {
            // first pass: count the listed products that are known
            int count = 0;
            int start = -1;
            int index;
            do {
                String name;
                // Items are taken as they stand, without trimming, so " A" does not match a
                // product named "A".
                if ((index = products.indexOf(',', start + 1)) == -1) {
                    name = products.substring(start + 1);
                }
                else {
                    name = products.substring(start + 1, index);
                }
                start = index;
                // LOG is always counted, other items only if they match a productNames entry, so
                // count is the final array size.
                if (!name.equals("LOG")) {
                    boolean found = false;
                    for (int i = 0; i < this.productNames.length; ++i) {
                        if (this.productNames[i].equals(name)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        ++count;
                    }
                }
                else {
                    ++count;
                }
            } while (index != -1);
            // The arrays are still created with length 0, so productIndexes becomes non-null and
            // the properties are not read again.
            if (count == 0) {
                this.implType = 0;
            }
            this.productIndexes = new int[count];
            this.buyUris = new String[count];
            this.catUris = new String[count];
            int previous = -1;
            // The second pass walks the same items, and k advances only for kept items; because
            // count equals the number of kept items, the loop ends right after the last one.
            // Example "A,X,B" with X unknown: count is 2, X is parsed at k=1 and undone, and B
            // then fills k=1.
            for (int k = 0; k < this.productIndexes.length; ++k) {
                String name;
                final int next;
                if ((next = products.indexOf(',', previous + 1)) == -1) {
                    name = products.substring(previous + 1);
                }
                else {
                    name = products.substring(previous + 1, next);
                }
                previous = next;
                if (!name.equals("LOG")) {
                    // -2 marks an item not yet matched to a name.
                    this.productIndexes[k] = -2;
                    this.buyUris[k] = null;
                    this.catUris[k] = null;
                    for (int l = 0; l < this.productNames.length; ++l) {
                        if (this.productNames[l].equals(name)) {
                            this.productIndexes[k] = l;
                            // Per-product URIs come from MG_BUYURI_<name> and MG_CATURI_<name>,
                            // trimmed when present.
                            this.buyUris[k] = this.getAppProperty(new StringBuffer().append("MG_BUYURI_").append(name).toString());
                            this.catUris[k] = this.getAppProperty(new StringBuffer().append("MG_CATURI_").append(name).toString());
                            if (this.buyUris[k] != null) {
                                this.buyUris[k] = this.buyUris[k].trim();
                            }
                            if (this.catUris[k] != null) {
                                this.catUris[k] = this.catUris[k].trim();
                                break;
                            }
                            break;
                        }
                    }
                    // unknown product: reuse this slot for the next entry
                    if (this.productIndexes[k] == -2) {
                        --k;
                    }
                }
                else {
                    // The LOG entry has no buy URI; its cat URI comes from MG_CATURI_LOG.
                    this.productIndexes[k] = -1;
                    this.buyUris[k] = null;
                    this.catUris[k] = this.getAppProperty("MG_CATURI_LOG");
                    if (this.catUris[k] != null) {
                        this.catUris[k] = this.catUris[k].trim();
                    }
                }
            }
            return;
        }
        // Reached when MG_PRODUCTS is missing or empty.
        this.implType = 0;
    }
    
    private String getAppProperty(final String key) {
        return this.midlet.getAppProperty(key);
    }
    
    /**
     * Loads the entry's image and texts, decides which buttons exist and which one is highlighted,
     * sets the soft keys, then recomputes the whole layout, since the layout depends on those
     * choices.
     */
    private void selectProduct(final int index) {
        this.selectedProductId = this.productIndexes[index];
        if (this.selectedProductId != -1) {
            this.productImage = this.loadProductImage(this.productNames[this.selectedProductId]);
            this.productTitle = SceneFactory.getText(this.titleIds[this.selectedProductId], (PackedString)null);
            this.buyIcon = SceneFactory.getText(this.buyIconIds[this.selectedProductId], (PackedString)null);
            this.productIcon = SceneFactory.getText(this.productIconIds[this.selectedProductId], (PackedString)null);
            // With implType 0 no case matches, and the button flags keep their earlier values.
            switch (this.implType) {
                // static: only the cat button.
                case 1: {
                    this.hasBuyButton = false;
                    this.hasCatButton = true;
                    this.softKeyMode = 1;
                    break;
                }
                // wapstatic: always a cat button, plus a buy button only when the buy URI is
                // non-empty; the buy button is highlighted when it exists.
                case 3: {
                    this.hasCatButton = true;
                    if (this.buyUris[index] == null || this.buyUris[index].compareTo("") == 0) {
                        this.hasBuyButton = false;
                        this.softKeyMode = 1;
                        break;
                    }
                    this.hasBuyButton = true;
                    this.softKeyMode = 0;
                    break;
                }
                case 2: {
                    // wap: each button exists only when its own URI is non-empty; with neither,
                    // softKeyMode 2 leaves nothing to activate.
                    this.hasBuyButton = (this.buyUris[index] != null && this.buyUris[index].compareTo("") != 0);
                    this.hasCatButton = (this.catUris[index] != null && this.catUris[index].compareTo("") != 0);
                    if (this.hasBuyButton) {
                        this.softKeyMode = 0;
                        break;
                    }
                    if (this.hasCatButton) {
                        this.softKeyMode = 1;
                        break;
                    }
                    this.softKeyMode = 2;
                    break;
                }
            }
        }
        else {
            // The LOG entry uses its own image and drawables[1] to drawables[3], never has a buy
            // button, and loses the cat button only under wap without MG_CATURI_LOG.
            this.productImage = this.loadProductImage("LOG");
            this.productTitle = this.drawables[1];
            this.buyIcon = this.drawables[2];
            this.productIcon = this.drawables[3];
            this.hasBuyButton = false;
            if (this.implType == 2 && (this.catUris[index] == null || this.catUris[index].compareTo("") == 0)) {
                this.hasCatButton = false;
                this.softKeyMode = 2;
            }
            else {
                this.hasCatButton = true;
                this.softKeyMode = 1;
            }
        }
        // The left soft key, drawables[5], is hidden when there is nothing to activate.
        if (this.softKeyMode != 2) {
            this.leftSoftKey = this.drawables[5];
        }
        else {
            this.leftSoftKey = null;
        }
        this.rightSoftKey = this.drawables[6];
        // layout is built from the bottom of the screen upwards
        this.buttonWidth = (this.screenWidth << 2) / 5;
        int y = this.screenHeight;
        this.softKeyBarHeight = 0;
        if (this.softKeysVisible) {
            SceneFactory.setFont(this.images[3]);
            // The soft key bar takes the images[3] font height minus its line offset.
            this.softKeyBarHeight = SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            y -= this.softKeyBarHeight;
        }
        y -= 2;
        // Each button takes 5 pixels plus its text height, the same height drawButton paints,
        // using the font that matches its highlight state.
        if (this.hasCatButton) {
            y -= 5;
            if (this.softKeyMode == 1) {
                SceneFactory.setFont(this.images[2]);
            }
            else {
                SceneFactory.setFont(this.images[1]);
            }
            y -= SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            this.catY = y;
            // Label width plus 12 pixels of padding and one text height, which leaves room for the
            // triangle drawButton may draw at the left.
            final int catWidth = SceneFactory.getTextWidth(this.buyIcon) + 6 + SceneFactory.getFontHeight() - SceneFactory.getLineOffset() + 6;
            if (catWidth > this.buttonWidth) {
                this.buttonWidth = catWidth;
            }
        }
        // The buy button is stacked above the cat button.
        if (this.hasBuyButton) {
            y -= 5;
            if (this.softKeyMode == 0) {
                SceneFactory.setFont(this.images[2]);
            }
            else {
                SceneFactory.setFont(this.images[1]);
            }
            y -= SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            this.buyY = y;
            final int buyWidth = SceneFactory.getTextWidth(this.drawables[10]) + 6 + SceneFactory.getFontHeight() - SceneFactory.getLineOffset() + 6;
            if (buyWidth > this.buttonWidth) {
                this.buttonWidth = buyWidth;
            }
        }
        // With both buttons, stacking puts the buy button's bottom edge on the cat button's top
        // edge; 2 more pixels separate them.
        if (this.hasCatButton && this.hasBuyButton) {
            y -= 2;
            this.buyY = y;
        }
        // A 2-pixel gap between the buttons and the title.
        y -= 2;
        int space;
        // The title lines go directly above the buttons and the image directly above the title;
        // productCenterY gives the arrows the image's middle.
        if (this.productImage != null) {
            SceneFactory.setFont(this.images[0]);
            this.productLabel = SceneFactory.wrapText(this.productTitle, null, this.screenWidth - 2, (short)124);
            final int titleY = y - (this.productLabel[0] * SceneFactory.getFontHeight() - SceneFactory.getLineOffset());
            this.titleY = titleY;
            space = titleY - this.productImage.image.getHeight();
            this.productY = space;
            this.productCenterY = this.productY + (this.productImage.image.getHeight() >> 1);
        }
        else {
            SceneFactory.setFont(this.images[0]);
            // Without an image, the title wraps 7 pixels narrower and one text line for
            // productIcon sits above it.
            this.productLabel = SceneFactory.wrapText(this.productTitle, null, this.screenWidth - (MoreGamesScreen.SIDE_MARGIN >> 1), (short)124);
            final int titleY2 = y - this.productLabel[0] * SceneFactory.getFontHeight();
            this.titleY = titleY2;
            space = titleY2 - SceneFactory.getFontHeight();
            this.productY = space;
            this.productCenterY = this.productY + (SceneFactory.getFontHeight() - SceneFactory.getLineOffset() >> 1);
        }
        // space is the free height above the product, less one pixel.
        --space;
        SceneFactory.setFont(this.images[4]);
        this.topBarHeight = SceneFactory.getFontHeight() - SceneFactory.getLineOffset() + 1 + 1;
        // The top bar is shown only if it fits in that free height.
        if (space >= this.topBarHeight) {
            this.showTopBar = true;
            space -= this.topBarHeight;
        }
        else {
            this.showTopBar = false;
        }
        if (space > 0) {
            // spread the remaining free space between the elements
            final int productShift = space * 3 / 10;
            final int titleShift = space >> 2;
            final int buttonShift = space >> 2;
            this.productY -= space - productShift;
            this.productCenterY -= space - productShift;
            this.titleY -= space - productShift - titleShift;
            this.buyY -= space - productShift - titleShift - buttonShift;
            this.catY -= space - productShift - titleShift - buttonShift;
        }
    }
    
    /**
     * Draws a filled left-pointing arrow with its tip at x, pushed up to 3 pixels right by the
     * blink timer, then outlines it in a second colour.
     */
    private void drawLeftArrow(final Painter painter, final int x, final int y) {
        final int tipX = x + (this.blinkTimer >> 1);
        painter.setColor(-16757361);
        for (int i = 0; i <= MoreGamesScreen.ARROW_SIZE; ++i) {
            painter.drawLine(tipX + i, y - i, tipX + i, y + i);
        }
        painter.setColor(-9462329);
        painter.drawLine(tipX, y, tipX + MoreGamesScreen.ARROW_SIZE, y - MoreGamesScreen.ARROW_SIZE);
        painter.drawLine(tipX, y, tipX + MoreGamesScreen.ARROW_SIZE, y + MoreGamesScreen.ARROW_SIZE);
        painter.drawLine(tipX + MoreGamesScreen.ARROW_SIZE, y - MoreGamesScreen.ARROW_SIZE, tipX + MoreGamesScreen.ARROW_SIZE, y + MoreGamesScreen.ARROW_SIZE);
        painter.setColor(this.savedColor);
    }
    
    /**
     * Mirror of drawLeftArrow: a right-pointing arrow whose tip is pushed up to 3 pixels left and
     * whose body extends to the left.
     */
    private void drawRightArrow(final Painter painter, final int x, final int y) {
        final int tipX = x - (this.blinkTimer >> 1);
        painter.setColor(-16757361);
        for (int i = 0; i <= MoreGamesScreen.ARROW_SIZE; ++i) {
            painter.drawLine(tipX - i, y - i, tipX - i, y + i);
        }
        painter.setColor(-9462329);
        painter.drawLine(tipX, y, tipX - MoreGamesScreen.ARROW_SIZE, y - MoreGamesScreen.ARROW_SIZE);
        painter.drawLine(tipX, y, tipX - MoreGamesScreen.ARROW_SIZE, y + MoreGamesScreen.ARROW_SIZE);
        painter.drawLine(tipX - MoreGamesScreen.ARROW_SIZE, y - MoreGamesScreen.ARROW_SIZE, tipX - MoreGamesScreen.ARROW_SIZE, y + MoreGamesScreen.ARROW_SIZE);
        painter.setColor(this.savedColor);
    }
    
    /**
     * Paints one button, centred horizontally at y, width pixels wide and one text height plus 5
     * tall, with its label centred 2 pixels below the top; the font chosen by selection stays set
     * for the label.
     */
    private void drawButton(final Painter painter, final int y, final int width, final PackedString label, final boolean selected) {
        int marker = 0;
        if (selected) {
            SceneFactory.setFont(this.images[2]);
            // Fonts are compared by reference; when both entries are the same object, the font
            // alone cannot show which button is selected.
            if (this.images[2] == this.images[1]) {
                marker = 1;
            }
        }
        else {
            SceneFactory.setFont(this.images[1]);
        }
        final int textHeight = SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
        final int height = textHeight + 3 + 2;
        final int x = this.screenWidth - width >> 1;
        // A full-size fill, then a fill one pixel smaller on the right and bottom, leaves a
        // one-pixel edge there; the two lines then draw an edge along the inner top and left.
        painter.setColor(-16777216);
        painter.fillRect(x, y, width, height);
        painter.setColor(-16757361);
        painter.fillRect(x, y, width - 1, height - 1);
        painter.setColor(-9462329);
        painter.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        painter.drawLine(x + 1, y + 1, x + 1, y + height - 3);
        if (marker != 0) {
            // both fonts are the same, so the selection is marked with a triangle
            painter.setColor(-1);
            // A right-pointing triangle whose tip is half a text height plus 3 pixels from the
            // left edge; with text height 12 the tip is at x+9 and the triangle spans 6 columns.
            final int tipX = x + (textHeight >> 1) + 3;
            final int centerY = y + (height >> 1);
            final int size = (textHeight >> 1) - 1;
            for (int i = 0; i <= size; ++i) {
                painter.drawLine(tipX - i, centerY - i, tipX - i, centerY + i);
            }
        }
        painter.setColor(this.savedColor);
        SceneFactory.drawText(label, this.screenWidth >> 1, y + 2, SceneFactory.TOP | SceneFactory.HCENTER);
    }
    
    static {
        BLINK_PERIOD = 6;
        ARROW_SIZE = 8;
        SIDE_MARGIN = (byte)(0 + MoreGamesScreen.ARROW_SIZE + MoreGamesScreen.BLINK_PERIOD);
    }
}
