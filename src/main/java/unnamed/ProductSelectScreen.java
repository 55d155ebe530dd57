/*
 * Runs a product picker that lists purchasable products and hands a chosen buy or catalog URL to
 * the platform. loadData fills the name and text-id tables from a byte resource, and loadProducts
 * then matches the MG_PRODUCTS application property against those names, so setImages and loadData
 * must be called before init or hasProducts. Input arrives as bits ORed into keyState by pressKey
 * and handlePointer, and handleKeys consumes them to move between the product list (state 0), a
 * confirmation page before opening currentUrl (state 1) and a message page (state 2).
 * selectProduct recomputes the whole layout for each product, and paint only draws from those
 * stored positions.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.midlet.MIDlet;

/**
* Screen that handles product selection before product purchase.
*/
public abstract class ProductSelectScreen 
{

    /**
     * Bitmask of pending input, ORed by pressKey and handlePointer and cleared at the end of each
     * handleKeys call, so each press is acted on once.
     */
    private int keyState = 0;

    /**
     * When true, the soft key labels are drawn, a bar at the bottom is reserved in the layout, and
     * taps in the bottom corners become soft key bits.
     */
    private boolean softKeysEnabled = true;
    /**
     * Labels drawn at the bottom left and right; null hides the label, and handlePointer then
     * ignores taps on that side.
     */
    private PackedString leftSoftCommand = null;
    private PackedString rightSoftCommand = null; 

    /**
     * Set by loadProducts and used for property lookups, platformRequest and notifyDestroyed.
     */
    private MIDlet midlet = null;
    /**
     * Font objects passed to SceneFactory.setFont: 0 body text, 1 unselected button, 2 selected
     * button, 3 soft keys, 4 header.
     */
    private Object[] images = null;
    /**
     * Set by init and cleared when state 0 sees the 0x80040 bits; pressKey drops input while
     * false.
     */
    private boolean active = false;

    /**
     * Returned by createSideImage; null switches both paint and handlePointer to the text-only
     * layout.
     */
    private ImageHolder sideImage = null;
    /**
     * Position in the product list, shared by productIndexes, buyUris and catUris.
     */
    private int selectedIndex = 0;
    /**
     * Index into productNames and the text-id tables, or -1 for the LOG entry.
     */
    private int currentProduct = 0;
    String currentUrl = null;
    /**
     * 0 highlights the buy button, 1 the catalog button, and 2 means neither option is offered.
     */
    private int mode = 0;
    private boolean hasBuyOption = true;
    private boolean hasCatOption = true;

    /**
     * Indexed by a product's position in the resource data, not by its position in the list.
     */
    private String[] productNames = null;
    private short[] buyTextIds = null;
    private short[] catTextIds = null;
    private short[] sideTextIds = null;
    /**
     * One entry per listed product: an index into productNames, or -1 for LOG. Stays null until
     * loadProducts reaches its list-building step.
     */
    private int[] productIndexes = null;
    /**
     * Per-list-entry URIs read from properties and trimmed; either may be null.
     */
    private String[] buyUris = null;
    private String[] catUris = null;
    /**
     * 0 when MG_Impl is missing or unknown or no product is listed; 1 for static, 2 for wap, 3 for
     * wapstatic.
     */
    private int buttonMode = 0;
    /**
     * 0 product list, 1 confirmation before opening currentUrl, 2 message page with only the right
     * soft key.
     */
    int screenState = 0;
    private boolean hasSeparator = false;

    /**
     * Results of SceneFactory.wrapText; element 0 is used as the line count, both for drawing and
     * for layout height.
     */
    private short[] buyTextGlyphs = null;
    private short[] catTextGlyphs = null;
    private short[] sideTextGlyphs = null;

    private PackedString sideText = null;
    private PackedString buyText = null;
    private PackedString catText = null;

    /**
     * Height of the header band drawn at the top of state 0, font height minus line offset plus 2.
     */
    private int separatorHeight = 0;
    private int buttonWidth = 0;

    /**
     * Counts down once per state-0 paint and wraps to FRAME_COUNT. Half of it offsets both arrows,
     * so they move 2,2,1,1,0,0,3 pixels over a cycle of seven frames.
     */
    private int arrowSpacing = FRAME_COUNT;

    /**
     * Layout positions computed by selectProduct and read by paint and handlePointer.
     */
    private int sideImageY = 0;
    private int sideCenterY = 0;
    private int sideTextY = 0;
    private int buyButtonY = 0;
    private int catButtonY = 0;
    private int softKeyBarHeight = 0;

    /**
     * Text ids read by loadData; init turns each into a text object in sprites.
     */
    private short[] shortTextIndices;
    /**
     * UI texts: 0 state-2 message, 1 to 3 LOG side, catalog and buy texts, 4 state-1 message, 5
     * and 6 list soft keys, 7 and 8 confirmation soft keys, 9 header, 10 buy button label.
     */
    private PackedString[] sprites; 

    private int height = -1;
    private int width = -1;

    /**
     * Colour in effect when paint starts; each helper restores it after drawing in its own
     * colours.
     */
    private int savedColor = 0;

    /**
     * Set in the static block: FRAME_COUNT 6, ARROW_SIZE 8, PAD 8 + 6 = 14.
     */
    private static final byte FRAME_COUNT;

    private static final byte ARROW_SIZE;

    private static final byte PAD;

    public ProductSelectScreen(int width, int height) 
    {
        // Both arrays hold 11 entries, and loadData reads sprites.length ids, so the resource must
        // supply exactly that many.
        shortTextIndices = new short[11];
        sprites = new PackedString[11];
        this.width = width;
        this.height = height;
    }

    /**
    * This method is called when the Product Select screen shows up, load all UI resources
    */
    public final void init() 
    {
        // Loads products lazily, because loadProducts needs the names that loadData fills.
        if (productIndexes == null)
            loadProducts();

        // create page text resources from short text array        
        for (int i = 0; i < sprites.length; i++) 
            sprites[i] = SceneFactory.getText(shortTextIndices[i], (PackedString) null);

        // Resets to the first entry and to the list state. selectProduct lays out using the
        // sprites created just above, so the loop must run first.
        selectedIndex=0;
        active = true;
        screenState = 0;
        selectProduct(0);
        
        SceneFactory.setFont(images[0]);
        // Wraps the two message pages with the body font to width minus 10 pixels, for painting in
        // states 2 and 1.
        buyTextGlyphs = SceneFactory.wrapText(sprites[0], null, width - 10, (short) 124);
        catTextGlyphs = SceneFactory.wrapText(sprites[4], null, width - 10, (short) 124);
        
    }

    /**
    * handles key commands on the product select screen to rotate product and prices, call associated actions
    */
    public final void handleKeys() 
    {
        // keyState may carry several bits, but the else-if chains act on the first matching group
        // only.
        switch (screenState) 
        {
        case 0: // '\0'
            // The pointer code sets bit 4 for the left arrow, which falls in this mask and steps
            // back.
            if ((keyState & 0x804) != 0 && productIndexes.length > 0) 
            {
                selectedIndex--;
                // Wraps from the first entry to the last.
                if (selectedIndex < 0)
                    selectedIndex = productIndexes.length - 1;
                currentProduct = productIndexes[selectedIndex];
                selectProduct(selectedIndex);
            } 
            else if ((keyState & 0x2008) != 0 && productIndexes.length > 0) 
            {
                selectedIndex++;
                // Wraps forward, e.g. with 3 entries index 2 becomes 0.
                selectedIndex %= productIndexes.length;
                currentProduct = productIndexes[selectedIndex];
                selectProduct(selectedIndex);
            } 
            else if (((keyState & 0x201) != 0 || (keyState & 0x8002) != 0)
                    && productIndexes.length > 0 && hasBuyOption && hasCatOption) {
                // Switches the highlight only when both buttons are shown, so a single button
                // stays selected.
                if (mode == 1)
                    mode = 0;
                else
                    mode = 1;
            } else if ((keyState & 0x80040) != 0) 
            {
                // Leaves the screen; the caller sees this through isActive.
                active = false;
            } 
            else if ((keyState & 0x1030) != 0) 
            {
                // Confirm. The pointer code sets 0x10 when a button is tapped, which falls in this
                // mask, so a tap selects and confirms in one call.
                if (mode == 0) 
                {
                    currentUrl = buyUris[selectedIndex];
                    leftSoftCommand = sprites[7];
                    rightSoftCommand = sprites[8];
                    screenState = 1;
                } 
                else if (mode == 1) 
                {
                        // Static mode, or wapstatic without a catalog URI, has nothing to open, so
                        // the message page is shown with only the right soft key.
                        if (buttonMode == 1 ||
                                (buttonMode == 3 && (
                                 catUris[selectedIndex] == null ||
                                 catUris[selectedIndex].compareTo("") == 0))) {
                        leftSoftCommand = null;
                        rightSoftCommand = sprites[6];
                        screenState = 2;
                    } 
                    else 
                    {
                        leftSoftCommand = sprites[7];
                        rightSoftCommand = sprites[8];
                        currentUrl = catUris[selectedIndex];
                        screenState = 1;
                    }
                }
            }
            break;
        case 1: // '\001'
            // Back to the list with the default soft key labels.
            if ((keyState & 0x80040) != 0) 
            {
                leftSoftCommand = sprites[5];
                rightSoftCommand = sprites[6];
                screenState = 0;
                break;
            }
            // Bit 0x20 is what handlePointer sets for the left soft key area. The URL request and
            // the shutdown are in separate try blocks, so the exit is attempted even if the
            // request throws.
            if ((keyState & 0x20) != 0) 
            {
                try 
                {
                    midlet.platformRequest(currentUrl);
                } 
                catch (Exception _ex) {
                }
                try 
                {
                    SDKMIDlet.stop();
                    midlet.notifyDestroyed();
                } 
                catch (Exception _ex) {
                }
            }
            break;
        case 2: // '\002'
            if ((keyState & 0x80040) != 0) 
            {
                leftSoftCommand = sprites[5];
                rightSoftCommand = sprites[6];
                screenState = 0;
            }
            break;
        }
        // Discards every bit, including ones that matched no branch.
        keyState = 0;
    }

    public final boolean isActive() 
    {
        return active;
    }

    /**
    * paint product select screen, buttons and arrows
    */
    public final void paint(Painter painter) 
    {
        // Stored before the background changes the colour, so the later painting and the helpers
        // can restore it.
        savedColor = painter.graphics.getColor();
        paintBackground(painter);
        painter.setColor(savedColor);
        switch (screenState) 
        {
        case 0: // '\0'
            // Advances the arrow animation only while the list is shown.
            arrowSpacing--;
            if (arrowSpacing < 0)
                arrowSpacing = FRAME_COUNT;
            if (hasSeparator) 
            {
                // Header band across the top, laid out by selectProduct only when there was room.
                painter.setColor(-16757361);
                SceneFactory.setFont(images[4]);
                painter.fillRect(0, 0, width, separatorHeight);
                painter.setColor(savedColor);
                SceneFactory.drawText(sprites[9], width >> 1, 1, SceneFactory.HCENTER | SceneFactory.TOP);
            }
            if (sideImage != null) 
            {
                painter.drawImage(sideImage, width >> 1, sideImageY, SceneFactory.HCENTER | SceneFactory.TOP);
                if (productIndexes.length > 1) 
                {
                    // (width - imageWidth) >> 2 is the middle of the margin beside the centred
                    // image. With width 176 and image 100 that is 19, so the left arrow starts at
                    // 15 and the right at 176 - 19 + 4 = 161.
                    drawLeftArrow(painter, (width - sideImage.image.getWidth() >> 2) - (ARROW_SIZE >> 1),
                            sideCenterY);
                    drawRightArrow(painter,
                            width - (width - sideImage.image.getWidth() >> 2) + (ARROW_SIZE >> 1),
                            sideCenterY);
                }
                SceneFactory.setFont(images[0]);
                SceneFactory.drawTextLines(sideText, sideTextGlyphs, 1, sideTextGlyphs[0], width >> 1, sideTextY, SceneFactory.HCENTER | SceneFactory.TOP);
            } 
            else 
            {
                // Text-only layout: the buy text takes the place of the image, and the arrows sit
                // at the screen edges.
                SceneFactory.setFont(images[0]);
                SceneFactory.drawText(buyText, width >> 1, sideImageY, SceneFactory.HCENTER | SceneFactory.TOP);
                SceneFactory.drawTextLines(sideText, sideTextGlyphs, 1, sideTextGlyphs[0], width >> 1, sideTextY, SceneFactory.HCENTER | SceneFactory.TOP);
                if (productIndexes.length > 1) 
                {
                    drawLeftArrow(painter, 1, sideCenterY);
                    drawRightArrow(painter, width - 1, sideCenterY);
                }
            }
            // The buy button always uses sprites[10] as its label, while the catalog button uses
            // the product's own text.
            if (hasBuyOption)
                drawButton(painter, buyButtonY, buttonWidth, sprites[10], mode == 0);
            if (hasCatOption)
                drawButton(painter, catButtonY, buttonWidth, catText, mode == 1);
            break;

        case 1: // '\001'
            SceneFactory.setFont(images[0]);
            // Centres the message in the area above the soft key bar: (height - softKeyBarHeight)
            // / 2.
            SceneFactory.drawTextLines(sprites[4], catTextGlyphs, 1, catTextGlyphs[0], width >> 1,
                    height - softKeyBarHeight >> 1, SceneFactory.HCENTER | SceneFactory.VCENTER);
            break;
        case 2: // '\002'
            SceneFactory.setFont(images[0]);
            SceneFactory.drawTextLines(sprites[0], buyTextGlyphs, 1, buyTextGlyphs[0], width >> 1,
                    height - softKeyBarHeight >> 1, SceneFactory.HCENTER | SceneFactory.VCENTER);
            break;
        default:
            break;
        }
        if (softKeysEnabled) 
        {
            SceneFactory.setFont(images[3]);
            if (leftSoftCommand != null)
                SceneFactory.drawText(leftSoftCommand, 2, height + SceneFactory.getLineOffset() - 2, SceneFactory.LEFT | SceneFactory.BOTTOM);
            if (rightSoftCommand != null)
                SceneFactory.drawText(rightSoftCommand, width - 2, height + SceneFactory.getLineOffset() - 2, SceneFactory.RIGHT | SceneFactory.BOTTOM);
        }
    }

    public final void setImages(Object[] data) {
        images = data;
    }

    /**
    * Records key presses while the screen is active
    */
    public final byte pressKey(int key) {
        // Always returns 0; bits only accumulate until handleKeys runs.
        if (active)
            keyState |= key;
        return 0;
    }

    /**
    * Reads product names, text indices and UI text indices from the resource data
    */
    public final void loadData(byte[] data) 
    {
        // Skips the first byte; the second holds the product count.
        int pos = 0;
        pos++;
        int productCount = data[pos++];
        productNames = new String[productCount];
        buyTextIds = new short[productCount];
        catTextIds = new short[productCount];
        sideTextIds = new short[productCount];
        for (int i = 0; i < productCount; i++) 
        {
            // Each name is stored as a length byte followed by that many bytes, decoded with the
            // platform default charset.
            int len = data[pos++];
            productNames[i] = new String(data, pos, len);
            pos += len;
        }

        // The three short tables are stored back to back, productCount shorts each. For 3 products
        // buyTextIds starts at pos, catTextIds at pos+6 and sideTextIds at pos+12.
        int catOffset = productCount << 1;
        int sideOffset = productCount << 2;
        for (int i = 0; i < productCount; i++) 
        {
            buyTextIds[i] = SceneFactory.readShort(data, pos);
            catTextIds[i] = SceneFactory.readShort(data, pos + catOffset);
            sideTextIds[i] = SceneFactory.readShort(data, pos + sideOffset);
            pos += 2;
        }

        // pos has already moved past the buyTextIds table in the loop, so adding sideOffset skips
        // the catTextIds and sideTextIds tables. The text indices come next.
        pos += sideOffset;
        // Reads as many ids as there are sprites, 11, two bytes each.
        int numTexts = sprites.length; 
        for (int i = 0; i < numTexts; i++) 
        {
            shortTextIndices[i] = SceneFactory.readShort(data, pos);
            pos += 2;
        }
    }

    /**
    * Returns whether a purchase mode is configured, loading the products on first use
    */
    public final boolean hasProducts() 
    {
        if (productIndexes == null)
            loadProducts();
        // False when loadProducts found no usable MG_Impl or no matching product.
        return buttonMode != 0;
    }

    /**
    * Converts pointer coordinates into key actions, and handles them
    */
    public final void handlePointer(int x, int y) {
        // A tap replaces any pending key bits instead of adding to them.
        keyState = 0;
        switch (screenState) {
        case 0: // '\0'
            if (sideImage != null) {
                if (productIndexes.length > 1) {
                    // Uses the same margin midpoint as paint and accepts a 40 by 40 box around
                    // each arrow.
                    int midX = width - sideImage.image.getWidth() >> 2;
                    if (x > midX - 20 && x < midX + 20
                            && y > sideCenterY - 20 && y < sideCenterY + 20)
                        keyState |= 4;
                    midX = width - (width - sideImage.image.getWidth() >> 2);
                    if (x > midX - 20 && x < midX + 20
                            && y > sideCenterY - 20 && y < sideCenterY + 20)
                        keyState |= 8;
                }
            } else if (productIndexes.length > 1) {
 
                // Text-only layout: a 40-pixel strip at each screen edge, at the arrow height.
                if (x > 1 && x < 1 + 40 && y > sideCenterY - 20
                        && y < sideCenterY + 20)
                    keyState |= 4;
                if (x > width - 1 - 40 && x < width - 1
                        && y > sideCenterY - 20 && y < sideCenterY + 20)
                    keyState |= 8;
            }
            if (hasBuyOption) 
            {
                // Uses the same font choice and height formula as drawButton, so the hit box
                // matches the drawn button.
                SceneFactory.setFont(mode == 0 ? images[2] : images[1]);
                int h = SceneFactory.getFontHeight() - SceneFactory.getLineOffset() + 3 + 2;
                int x1 = width - buttonWidth >> 1;
                if (x > x1 && x < x1 + buttonWidth && y > buyButtonY && y < buyButtonY + h) 
                {
                    mode = 0;
                    keyState |= 0x10;
                }
            }
            if (hasCatOption) 
            {
                SceneFactory.setFont(mode == 1 ? images[2] : images[1]);
                int h = SceneFactory.getFontHeight() - SceneFactory.getLineOffset() + 3 + 2;
                int x1 = width - buttonWidth >> 1;
                if (x > x1 && x < x1 + buttonWidth && y > catButtonY && y < catButtonY + h) 
                {
                    mode = 1;
                    keyState |= 0x10;
                }
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
        default:
            break;
        }
        // Soft keys are checked only when no on-screen control was hit: the bottom 25 pixels, left
        // or right third of the width.
        if (softKeysEnabled && keyState == 0) 
        {
            int dx = 0;
            int dy = height - 25;
            if (leftSoftCommand != null && x < width / 3 && y > dy + dx)
                keyState |= 0x20;
            if (rightSoftCommand != null && x > 2 * width / 3 && y > dy + dx)
                keyState |= 0x40;
        }
    }

    /**
    * clear screen, force default background color
    */
    protected void paintBackground(Painter painter) {
        // Clips to the full screen before filling it.
        painter.setClip(0, 0, width, height);
        painter.setColor(-1);
        painter.fillRect(0, 0, width, height);
    }

    /**
    * determines what mode of button process to use based on implementation type and sets it, gets products listed in the application properties with their buy and catalog urls, sets up arrays and lookup tables for use when actual product menu is created
    */
    private void loadProducts() {
        // Must be set before any getProperty call in this method.
        midlet = (SDKMIDlet) SceneFactory.midlet;
        // Case-insensitive: static gives 1, wap 2, wapstatic 3, and anything else ends with 0.
        String impl = getProperty("MG_Impl");
        if (impl == null) {
            buttonMode = 0;
            return;
        }
        impl = impl.toLowerCase();
        if (!impl.equals("static")) {
            if (impl.equals("wap")) {
                buttonMode = 2;
            } else {
                if (!impl.equals("wapstatic")) {
                    buttonMode = 0;
                    return;
                }
                buttonMode = 3;
            }
        } else {
            buttonMode = 1;
        }
        String productList = getProperty("MG_PRODUCTS");
        if (productList == null || productList.length() == 0) {
            buttonMode = 0;
            return;
        }
        int count = 0;
        int index = -1;
        String product = null;
        // First pass counts the entries that are LOG or match a name exactly (without trimming),
        // so the arrays are sized exactly. For "A,X,LOG" with names A and B the count is 2.
        do {
            // index starts at -1, so the first substring begins at 0; when no comma remains, the
            // rest of the string is the last entry.
            int endIndex = productList.indexOf(',', index + 1);
            if (endIndex == -1)
                product = productList.substring(index + 1);
            else
                product = productList.substring(index + 1, endIndex);
            index = endIndex;
            boolean valid = false;
            if (product.equals("LOG"))
                valid = true;
            else
                for (int i = 0; i < productNames.length; i++)
                    if (productNames[i].equals(product)) {
                        valid = true;
                        break;
                    }
            if (valid)
                count++;
        } while (index != -1);
        // The arrays are still created with length 0 in this case.
        if (count == 0)
            buttonMode = 0;
        productIndexes = new int[count];
        buyUris = new String[count];
        catUris = new String[count];
        index = -1;
        // curr only advances on valid entries; unknown ones decrement it and continue. For
        // "A,X,LOG": slot 0 gets A, X is skipped, and slot 1 gets -1 for LOG.
        for (int curr = 0; curr < productIndexes.length; curr++) {
            int bestindex = -1;
            int endIndex = productList.indexOf(',', index + 1);
            if (endIndex == -1)
                product = productList.substring(index + 1);
            else
                product = productList.substring(index + 1, endIndex);
            index = endIndex;
            // LOG has no buy URI; its catalog URI comes from MG_CATURI_LOG.
            if (product.equals("LOG")) {
                bestindex = -1;
                buyUris[curr] = null;
                catUris[curr] = getProperty("MG_CATURI_LOG");
                if (catUris[curr] != null)
                    catUris[curr] = catUris[curr].trim();
            } else {
                bestindex = -2;
                buyUris[curr] = null;
                catUris[curr] = null;
                for (int i = 0; i < productNames.length; i++)
                    if (productNames[i].equals(product)) {
                        bestindex = i;
                        // Per-product URIs come from MG_BUYURI_ and MG_CATURI_ followed by the
                        // exact listed name.
                        buyUris[curr] = getProperty("MG_BUYURI_"
                                + product);
                        catUris[curr] = getProperty("MG_CATURI_"
                                + product);
                        if (buyUris[curr] != null)
                            buyUris[curr] = buyUris[curr]
                                    .trim();
                        if (catUris[curr] != null)
                            catUris[curr] = catUris[curr]
                                    .trim();
                        break;
                    }
                // unknown product: reuse this slot for the next entry
                if (bestindex == -2) 
                {
                    curr--;
                    continue;
                }
            }
            productIndexes[curr] = bestindex;
        }
    }

    private String getProperty(String s) {
        return midlet.getAppProperty(s);
    }

    /**
    * selects a product and lays out the ProductSelectScreen components
    */
    private void selectProduct(int index) 
    {
        // Texts are looked up by currentProduct, but URIs by list position index.
        currentProduct = productIndexes[index];
        if (currentProduct != -1) 
        {
           
            sideImage = createSideImage(productNames[currentProduct]);
            sideText = SceneFactory.getText(sideTextIds[currentProduct], null);
            catText = SceneFactory.getText(catTextIds[currentProduct], null);
            buyText = SceneFactory.getText(buyTextIds[currentProduct], null);
            // With buttonMode 0 no case matches, and the option flags keep their previous values.
            switch (buttonMode) 
            {
            case 2: // '\002'
                // wap: each option is offered only with a non-empty URI, and the highlight prefers
                // buy, then catalog, else mode 2.
                hasBuyOption = buyUris[index] != null
                        && buyUris[index].compareTo("") != 0;
                hasCatOption = catUris[index] != null
                        && catUris[index].compareTo("") != 0;
                if (hasBuyOption)
                    mode = 0;
                else if (hasCatOption)
                    mode = 1;
                else
                    mode = 2;
                break;

            // static: catalog only.
            case 1: // '\001'
                hasBuyOption = false;
                hasCatOption = true;
                mode = 1;
                break;

            // wapstatic: catalog always; buy only when its URI is non-empty.
            case 3: // '\003'
                hasCatOption = true;
                if (buyUris[index] != null && buyUris[index].compareTo("") != 0) 
                {
                    hasBuyOption = true;
                    mode = 0;
                } 
                else 
                {
                    hasBuyOption = false;
                    mode = 1;
                }
                break;
            }
        } 
        else 
        {
            // The LOG entry uses sprites 1 to 3 for its texts and never offers buy; its catalog is
            // hidden only in wap mode without a URI.
            sideImage = createSideImage("LOG");
            sideText = sprites[1];
            catText = sprites[2];
            buyText = sprites[3];
            hasBuyOption = false;
            if (buttonMode == 2 && (catUris[index] == null ||
                                    catUris[index].compareTo("") == 0)) {
                hasCatOption = false;
                mode = 2;
            } else {
                hasCatOption = true;
                mode = 1;
            }
        }
        if (mode != 2) 
        {
            leftSoftCommand = sprites[5];
            rightSoftCommand = sprites[6];
        } 
        else 
        {
            leftSoftCommand = null;
            rightSoftCommand = sprites[6];
        }
        // The buttons start at 80% of the width and widen to fit their label plus padding and a
        // font-height margin; width 176 gives 140.
        buttonWidth = (width << 2) / 5;
        // Layout runs bottom-up from the screen height: soft key bar, buttons, side text, image,
        // header.
        int y = height;
        softKeyBarHeight = 0;
        if (softKeysEnabled) 
        {
            SceneFactory.setFont(images[3]);
            softKeyBarHeight = SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            y -= softKeyBarHeight;
        }
        y -= 2;
        int w;
        if (hasCatOption) 
        {
            // Each button takes a 5-pixel gap plus one line of its font, which depends on whether
            // it is selected, matching drawButton.
            y -= 5;
            if (mode == 1)
                SceneFactory.setFont(images[2]);
            else
                SceneFactory.setFont(images[1]);
            y -= SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            catButtonY = y;
            if ((w = SceneFactory.getTextWidth(catText) + 6 + (SceneFactory.getFontHeight() - SceneFactory.getLineOffset()) + 6) > buttonWidth)
                buttonWidth = w;
        }
        if (hasBuyOption) 
        {
            y -= 5;
            if (mode == 0) 
                SceneFactory.setFont(images[2]);
            else 
                SceneFactory.setFont(images[1]);

            y -= SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            buyButtonY = y;
            if ((w = SceneFactory.getTextWidth(sprites[10]) + 6 + (SceneFactory.getFontHeight() - SceneFactory.getLineOffset()) + 6) > buttonWidth)
                buttonWidth = w;
        }
        // With both buttons, the buy button moves up 2 more pixels so the pair does not touch.
        if (hasCatOption && hasBuyOption) {
            y -= 2;
            buyButtonY = y;
        }
        y -= 2;
        if (sideImage != null) 
        {
            SceneFactory.setFont(images[0]);
            sideTextGlyphs = SceneFactory.wrapText(sideText, null, width - 2, (short) 124);
            // The text block height is its line count times the font height, minus the line
            // offset.
            sideTextY = sideTextGlyphs[0] * SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
            sideTextY = y - sideTextY;
            // The image sits directly above the text, and the arrows are centred on it.
            sideImageY = sideTextY - sideImage.image.getHeight();
            sideCenterY = sideImageY + (sideImage.image.getHeight() >> 1);
        } 
        else 
        {
            SceneFactory.setFont(images[0]);
            // Wraps to width - PAD / 2, that is width - 7.
            sideTextGlyphs = SceneFactory.wrapText(sideText, null, width - (PAD >> 1), (short) 124);
            sideTextY = sideTextGlyphs[0] * SceneFactory.getFontHeight();
            sideTextY = y - sideTextY;
            // Reserves one font line above the text for the buy text, which paint draws there.
            sideImageY = sideTextY - SceneFactory.getFontHeight();
            sideCenterY = sideImageY + (SceneFactory.getFontHeight() - SceneFactory.getLineOffset() >> 1);
        }
        // free space above the product image
        y = sideImageY - 1;
        SceneFactory.setFont(images[4]);
        // The header is one header-font line plus 2 pixels and is shown only if the space above
        // the image can hold it.
        separatorHeight = SceneFactory.getFontHeight() - SceneFactory.getLineOffset() + 1 + 1;
        if (y >= separatorHeight) 
        {
            hasSeparator = true;
            y -= separatorHeight;
        } 
        else 
        {
            hasSeparator = false;
        }
        // Spare space is spread out: 70% moves the image down, and the text and buttons shift by
        // smaller parts. For y=100, imageShift=30 and textShift=buttonShift=25, so the image moves
        // 70, the text 45 and the buttons 20.
        if (y > 0) 
        {
            // Each of these shifts is at most a quarter of y or less, so the subtractions below
            // stay non-negative.
            int imageShift = y * 3 / 10;
            int textShift = y >> 2;
            int buttonShift = y >> 2;
            sideImageY -= y - imageShift;
            sideCenterY -= y - imageShift;
            sideTextY -= y - imageShift - textShift;
            buyButtonY -= (y - imageShift) - textShift - buttonShift;
            catButtonY -= (y - imageShift) - textShift - buttonShift;
        }
    }

    /**
    * paint product select screen left arrow
    */
    private void drawLeftArrow(Painter painter, int startX, int startY) {
        // Offsets by the animation phase, then fills ARROW_SIZE + 1 columns of height 2i + 1 that
        // widen away from the tip at x, and outlines the triangle.
        int x = startX + (arrowSpacing >> 1);
        painter.setColor(-16757361);
        for (int i = 0; i <= ARROW_SIZE; i++)
            painter.drawLine(x + i, startY - i, x + i, startY + i);

        painter.setColor(-9462329);
        painter.drawLine(x, startY, x + ARROW_SIZE, startY - ARROW_SIZE);
        painter.drawLine(x, startY, x + ARROW_SIZE, startY + ARROW_SIZE);
        painter.drawLine(x + ARROW_SIZE, startY - ARROW_SIZE, x + ARROW_SIZE, startY
                + ARROW_SIZE);
        painter.setColor(savedColor);
    }

    /**
    * paint product select screen right arrow
    */
    private void drawRightArrow(Painter painter, int startX, int startY) {
        // Mirror of drawLeftArrow: the tip is at x and the columns widen to the left.
        int x = startX - (arrowSpacing >> 1);
        painter.setColor(-16757361);
        for (int i = 0; i <= ARROW_SIZE; i++)
            painter.drawLine(x - i, startY - i, x - i, startY + i);

        painter.setColor(-9462329);
        painter.drawLine(x, startY, x - ARROW_SIZE, startY - ARROW_SIZE);
        painter.drawLine(x, startY, x - ARROW_SIZE, startY + ARROW_SIZE);
        painter.drawLine(x - ARROW_SIZE, startY - ARROW_SIZE, x - ARROW_SIZE, startY
                + ARROW_SIZE);
        painter.setColor(savedColor);
    }

    /**
    * paint buttons
    */
    private void drawButton(Painter painter, int startY, int buttonWidth,
            PackedString text, boolean selected) {
        // When the selected and unselected fonts are the same object, a marker is drawn so the
        // selection stays visible.
        boolean filler = false;
        if (selected) {
            SceneFactory.setFont(images[2]);
            if (images[2] == images[1])
                filler = true;
        } else {
            SceneFactory.setFont(images[1]);
        }
        // One line of the button font; the button is this plus 5 pixels tall.
        int radius = SceneFactory.getFontHeight() - SceneFactory.getLineOffset();
        int height = radius + 3 + 2;
        int x = width - buttonWidth >> 1;
        // A full rectangle, then one a pixel smaller over it, leaves a 1-pixel edge on the right
        // and bottom; the two lines add a top-left highlight.
        painter.setColor(-16777216);
        painter.fillRect(x, startY, buttonWidth, height);
        painter.setColor(-16757361);
        painter.fillRect(x, startY, buttonWidth - 1, height - 1);
        painter.setColor(-9462329);
        painter.drawLine(x + 1, startY + 1, (x + buttonWidth) - 2, startY + 1);
        painter.drawLine(x + 1, startY + 1, x + 1, (startY + height) - 2);
        if (filler) {
            painter.setColor(-1);
            // Marker tip sits half a line plus 3 pixels inside the left edge, with columns growing
            // leftward to half the line height minus 1.
            x += (radius >> 1) + 3;
            int centerY = startY + (height >> 1);
            radius = (radius >> 1) - 1;
            for (int i = 0; i <= radius; i++)
                painter.drawLine(x - i, centerY - i, x - i, centerY + i);

        }
        painter.setColor(savedColor);
        // The label is centred on the screen, which is also the button's centre.
        SceneFactory.drawText(text, width >> 1, startY + 2, SceneFactory.TOP | SceneFactory.HCENTER);
    }

    /**
     * Supplies the image for a product name, or for "LOG"; returning null selects the text-only
     * layout.
     */
    public abstract ImageHolder createSideImage(String product);

    static {
        // PAD depends on the two values set before it.
        ARROW_SIZE = 8;
        FRAME_COUNT = 6;
        PAD = (byte) (0 + ARROW_SIZE + FRAME_COUNT);
    }
}
