/*
 * Loads a sprite sheet from a tagged binary file plus one or more PNG images, or else a font or a
 * plain PNG, and draws frames built from rectangular modules cut from those images. A load goes
 * through loadInto. For a sheet, readSpriteFile parses the chunk table and buildFrameTable indexes
 * each frame's first module. In every case loadImages then decodes the PNGs, optionally once per
 * palette by rewriting each PNG's PLTE chunk. cellWidth, cellHeight and paint all read the same
 * byte array through chunkOffsets, chunkEntrySizes and frameModuleStart. A static initialized flag
 * gates every method, and init must run once before any load returns a sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
  // Chunk tags in a .spr file; tags ending in 'b' fall back to an 's' variant with 4-byte entries
  private static final char CHUNK_TAGS[][] = { { 'H', 'D' }, { 'F', 'R' }, { 'F', 'M' }, { 'F', 'b' }, { 'S', 'b' }, { 'D', 'b' }, { 'O', 'b' }, { 'f', 'H' }, { 'f', 'A' }, { 'f', 'U' } };
  
  /**
   * Static scratch buffer for building file names; every load overwrites it, so its contents only
   * hold until the next load.
   */
  private static StringBuffer pathBuffer = new StringBuffer(32);
  /**
   * Decoded images indexed [palette][image]; slots stay null for palettes that loadImages skips.
   */
  private Image[][] images = null;
  /**
   * Whole .spr file, or the .rff bytes for a font; null for a plain image, which makes the measure
   * and paint methods fall back to the first image.
   */
  private byte[] data = null;
  /**
   * Index of each frame's first module in the source, size and offset chunks; aliased frames share
   * another frame's value.
   */
  private short[] frameModuleStart = null;
  /**
   * Data start of each chunk in CHUNK_TAGS order, or -1 when the chunk is absent, which is why
   * optional chunks are tested with > 0.
   */
  private int[] chunkOffsets = null;
  /**
   * Bytes per entry for each chunk: 2 for one-byte x and y values, 4 for 16-bit little-endian
   * pairs.
   */
  private byte[] chunkEntrySizes = null;
  /**
   * Cached width per frame, filled only when the fH chunk exists.
   */
  private short[] frameWidths = null;
  private int imageCount = 0;
  private int frameCount = 0;
  private int paletteCount = 0;
  /**
   * Non-null marks a font sheet, which paint draws as a single image.
   */
  private Object font = null;
  
  private static boolean initialized = false;
  
  public SpriteSheet() {}
  
  /**
   * Drops every reference so the images and data can be collected; counts keep their values, and
   * the sheet draws nothing afterward.
   */
  public final void release()
  {
    if (this.images != null) {
      for (int palette = 0; palette < this.paletteCount; palette++) {
        for (int image = 0; image < this.imageCount; image++) {
          this.images[palette][image] = null;
        }
        this.images[palette] = null;
      }
    }
    this.images = null;
    this.data = null;
    this.frameModuleStart = null;
    this.chunkOffsets = null;
    this.chunkEntrySizes = null;
    this.frameWidths = null;
    this.font = null;
  }
  
  /**
   * Returns null when init has not run or loading fails, so callers must check the result.
   */
  public static SpriteSheet load(String path)
  {
    if (!initialized) {
      return null;
    }
    SpriteSheet sheet = new SpriteSheet();
    if (!loadInto(path, sheet, null, 0, 0, 0, false)) {
      sheet = null;
    }
    return sheet;
  }
  
  /**
   * Like load but with palettes: each of paletteTotal palettes holds colorCount RGB triples in
   * paletteData starting at paletteOffset, and each image is decoded once per palette.
   */
  public static SpriteSheet loadFromBytes(String path, byte[] paletteData, int paletteOffset, int colorCount, int paletteTotal, boolean strideFromHeader)
  {
    if (!initialized) {
      return null;
    }
    SpriteSheet sheet = new SpriteSheet();
    if (!loadInto(path, sheet, paletteData, paletteOffset, colorCount, paletteTotal, strideFromHeader)) {
      sheet = null;
    }
    return sheet;
  }
  
  /**
   * Width of a frame's bounding box, from the leftmost module offset to the rightmost module edge.
   * Example: a module at offset -3 that is 10 wide and one at offset 2 that is 4 wide give left
   * -3, right max(7, 6) = 7 and width 10. Returns -1 for a frame out of range and 0 before init.
   */
  public final int cellWidth(int frame)
  {
    if (!initialized) {
      return 0;
    }
    int width = -1;
    if ((frame >= 0) && (frame <= this.frameCount) && (this.imageCount > 0))
    {
      if ((this.data != null) && (this.font == null))
      {
        if (this.frameWidths != null)
        {
          width = this.frameWidths[frame];
        }
        else
        {
          // The low five bits of the frame's FR byte hold its module count, so a frame has at most
          // 31 modules.
          int moduleCount = this.data[(this.chunkOffsets[1] + frame)] & 0x1F;
          int sizePos = this.chunkOffsets[5] + this.frameModuleStart[frame] * this.chunkEntrySizes[5];
          int offsetPos = this.chunkOffsets[6] + this.frameModuleStart[frame] * this.chunkEntrySizes[6];
          int right = 0;
          int left = 0;
          int offset = 0;
          for (int module = 0; module < moduleCount; module++)
          {
            int size;
            if (this.chunkEntrySizes[5] == 4)
            {
              // Packed sizes keep an image selector in bit 0, so the shift by one yields the pixel
              // size.
              size = (this.data[sizePos] & 0xFF | (this.data[(sizePos + 1)] & 0xFF) << 8) >> 1;
              // Without an Ob chunk every offset stays 0, so the width is just that of the widest
              // module.
              if (this.chunkOffsets[6] > 0) {
                // The low byte is unsigned and the high byte signed, giving a sign-extended 16-bit
                // offset; in the 2-byte form the single byte is read as signed too.
                offset = this.data[offsetPos] & 0xFF | this.data[(offsetPos + 1)] << 8;
              }
            }
            else
            {
              size = (this.data[sizePos] & 0xFF) >> 1;
              if (this.chunkOffsets[6] > 0) {
                offset = this.data[offsetPos];
              }
            }
            // The first module seeds both bounds, so negative offsets need no sentinel value.
            if ((module == 0) || (offset < left)) {
              left = offset;
            }
            if ((module == 0) || (offset + size > right)) {
              right = offset + size;
            }
            sizePos += this.chunkEntrySizes[5];
            offsetPos += this.chunkEntrySizes[6];
          }
          width = right - left;
        }
      }
      else
      {
        // Fonts and plain images have a single cell, the whole first image.
        width = this.images[0][0].getWidth();
      }
    }
    return width;
  }
  
  /**
   * Same bounding-box walk as cellWidth but on the second coordinate of each size and offset
   * entry, at +2 in 4-byte entries and +1 in 2-byte ones; heights are never cached.
   */
  public final int cellHeight(int frame)
  {
    if (!initialized) {
      return 0;
    }
    int height = -1;
    if ((frame >= 0) && (frame <= this.frameCount) && (this.imageCount > 0))
    {
      if ((this.data != null) && (this.font == null))
      {
        int moduleCount = this.data[(this.chunkOffsets[1] + frame)] & 0x1F;
        int sizePos = this.chunkOffsets[5] + this.frameModuleStart[frame] * this.chunkEntrySizes[5];
        int offsetPos = this.chunkOffsets[6] + this.frameModuleStart[frame] * this.chunkEntrySizes[6];
        int bottom = 0;
        int top = 0;
        int offset = 0;
        for (int module = 0; module < moduleCount; module++)
        {
          int size;
          if (this.chunkEntrySizes[5] == 4)
          {
            size = (this.data[(sizePos + 2)] & 0xFF | (this.data[(sizePos + 3)] & 0xFF) << 8) >> 1;
            if (this.chunkOffsets[6] > 0) {
              offset = this.data[(offsetPos + 2)] & 0xFF | this.data[(offsetPos + 3)] << 8;
            }
          }
          else
          {
            size = (this.data[(sizePos + 1)] & 0xFF) >> 1;
            if (this.chunkOffsets[6] > 0) {
              offset = this.data[(offsetPos + 1)];
            }
          }
          if ((module == 0) || (offset < top)) {
            top = offset;
          }
          if ((module == 0) || (offset + size > bottom)) {
            bottom = offset + size;
          }
          sizePos += this.chunkEntrySizes[5];
          offsetPos += this.chunkEntrySizes[6];
        }
        height = bottom - top;
      }
      else
      {
        height = this.images[0][0].getHeight();
      }
    }
    return height;
  }
  
  /**
   * Draws a frame module by module, placing each relative to (x, y) after the anchor flags and the
   * frame's anchor point shift it. An out-of-range frame or palette draws nothing, and sheets
   * without frame data draw their first image with its top-left at (x, y) whatever the frame.
   */
  public final void paint(Graphics graphics, int x, int y, int frame, int palette, int anchor, int reserved)
  {
    if (!initialized) {
      return;
    }
    if ((this.data == null) || (this.font != null))
    {
      if ((this.images != null) && (this.images[0] != null)) {
        graphics.drawImage(this.images[0][0], x, y, Graphics.TOP | Graphics.LEFT);
      }
      return;
    }
    if ((frame < 0) || (frame >= this.frameCount)) {
      return;
    }
    if ((palette < 0) || (palette >= this.paletteCount)) {
      return;
    }
    // Flag values match Graphics HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32); with none
    // set, (x, y) is the top-left corner. Centering costs a bounding-box walk, or a cached width,
    // on each call.
    if ((anchor & 0x1) != 0) {
      x -= cellWidth(frame) >> 1;
    } else if ((anchor & 0x8) != 0) {
      x -= cellWidth(frame);
    }
    if ((anchor & 0x2) != 0) {
      y -= cellHeight(frame) >> 1;
    } else if ((anchor & 0x20) != 0) {
      y -= cellHeight(frame);
    }
    // Read as a signed byte; the & 0x1 after the shift keeps just bit 7.
    int frameInfo = this.data[(this.chunkOffsets[1] + frame)];
    int moduleCount = frameInfo & 0x1F;
    // Bit 7 of the frame info marks a horizontally mirrored frame
    boolean flipped = (frameInfo >> 7 & 0x1) == 1;
    // Mirrored frames reflect each module around x. Example: x 100, a module 10 wide at offsetX 4
    // with anchorX 0 is drawn from 104 unmirrored and from 100 - 10 - 4 = 86 mirrored, covering 86
    // to 96, the reflection of 104 to 114.
    int transform = flipped ? 2 : 0;
    int anchorX = 0;
    int anchorY = 0;
    if (this.chunkOffsets[3] > 0)
    {
      // Fb entries hold the frame's anchor point, which is subtracted from every module offset so
      // the anchor lands on (x, y).
      int anchorPos = this.chunkOffsets[3] + frame * this.chunkEntrySizes[3];
      if (this.chunkEntrySizes[3] == 4)
      {
        anchorX = this.data[anchorPos] & 0xFF | (this.data[(anchorPos + 1)] & 0xFF) << 8;
        anchorY = this.data[(anchorPos + 2)] & 0xFF | (this.data[(anchorPos + 3)] & 0xFF) << 8;
      }
      else
      {
        anchorX = this.data[anchorPos] & 0xFF;
        anchorY = this.data[(anchorPos + 1)] & 0xFF;
      }
    }
    // The source, size and offset chunks are parallel tables indexed by module, each stepped by
    // its own entry size.
    int firstModule = this.frameModuleStart[frame];
    int sourcePos = this.chunkOffsets[4] + firstModule * this.chunkEntrySizes[4];
    int sizePos = this.chunkOffsets[5] + firstModule * this.chunkEntrySizes[5];
    int offsetPos = this.chunkOffsets[6] + firstModule * this.chunkEntrySizes[6];
    int offsetX = 0;
    int offsetY = 0;
    // The source chunk's entry size picks the loop, and sizes and offsets are then read in that
    // same width, so these three chunks are expected to share a format.
    if (this.chunkEntrySizes[4] == 4) {
      for (int module = 0; module < moduleCount; module++)
      {
        int sourceX = this.data[sourcePos] & 0xFF | (this.data[(sourcePos + 1)] & 0xFF) << 8;
        int sourceY = this.data[(sourcePos + 2)] & 0xFF | (this.data[(sourcePos + 3)] & 0xFF) << 8;
        int packedWidth = this.data[sizePos] & 0xFF | (this.data[(sizePos + 1)] & 0xFF) << 8;
        int packedHeight = this.data[(sizePos + 2)] & 0xFF | (this.data[(sizePos + 3)] & 0xFF) << 8;
        if (this.chunkOffsets[6] > 0)
        {
          offsetX = this.data[offsetPos] & 0xFF | this.data[(offsetPos + 1)] << 8;
          offsetY = this.data[(offsetPos + 2)] & 0xFF | this.data[(offsetPos + 3)] << 8;
        }
        // The low bits of width and height select one of up to four source images
        FrameDrawer.drawRegion(graphics, this.images[palette][((packedWidth & 0x1) << 1 | packedHeight & 0x1)], sourceX, sourceY, packedWidth >> 1, packedHeight >> 1, transform, flipped ? x - (packedWidth >> 1) - offsetX + anchorX : x + offsetX - anchorX, y + offsetY - anchorY);
        sourcePos += this.chunkEntrySizes[4];
        sizePos += this.chunkEntrySizes[5];
        offsetPos += this.chunkEntrySizes[6];
      }
    } else {
      for (int module = 0; module < moduleCount; module++)
      {
        int sourceX = this.data[sourcePos] & 0xFF;
        int sourceY = this.data[(sourcePos + 1)] & 0xFF;
        int packedWidth = this.data[sizePos] & 0xFF;
        int packedHeight = this.data[(sizePos + 1)] & 0xFF;
        if (this.chunkOffsets[6] > 0)
        {
          // In the 2-byte form offsets are signed bytes, -128 to 127, while source and size bytes
          // are unsigned.
          offsetX = this.data[offsetPos];
          offsetY = this.data[(offsetPos + 1)];
        }
        FrameDrawer.drawRegion(graphics, this.images[palette][((packedWidth & 0x1) << 1 | packedHeight & 0x1)], sourceX, sourceY, packedWidth >> 1, packedHeight >> 1, transform, flipped ? x - (packedWidth >> 1) - offsetX + anchorX : x + offsetX - anchorX, y + offsetY - anchorY);
        sourcePos += this.chunkEntrySizes[4];
        sizePos += this.chunkEntrySizes[5];
        offsetPos += this.chunkEntrySizes[6];
      }
    }
  }
  
  /**
   * Builds a font object from the .rff data and the chosen palette's image through FrameComposer;
   * returns null for a non-font sheet or a bad palette.
   */
  public final Object createFont(int palette)
  {
    if (!initialized) {
      return new Object();
    }
    if ((palette < 0) || (palette >= this.paletteCount) || (this.font == null)) {
      return null;
    }
    // With seven palettes in modes 5 to 7, only palettes 0 and 5 are used. In mode 7, palette 2
    // maps to 5 when Options.textStyle is 2 and to 0 otherwise; any other request except 0 or 5
    // maps to 5. This matches loadImages, which in mode 5 builds only those two font images.
    if ((this.paletteCount == 7) && ((RangeTimer.mode == 5) || (RangeTimer.mode == 6) || (RangeTimer.mode == 7)))
    {
      if ((palette == 2) && (RangeTimer.mode == 7))
      {
        if (Options.textStyle == 2) {
          palette = 5;
        } else {
          palette = 0;
        }
      }
      else if ((palette != 5) && (palette != 0)) {
        palette = 5;
      }
    }
    // FrameComposer is configured through static calls, so these setters must precede create.
    FrameComposer.setSource(this.font);
    FrameComposer.setImage(this.images[palette][0]);
    FrameComposer.setMode(0);
    return FrameComposer.create();
  }
  
  /**
   * Chunks follow a 4-byte file header; each is a two-character tag, a 16-bit little-endian length
   * and that many data bytes. Returns the data start, or -1 once the scan passes the end. Example:
   * a chunk at 4 with length 6 has data at 8, and the next chunk starts at 14.
   */
  private static int findChunk(byte[] fileData, char first, char second)
  {
    if (!initialized) {
      return 0;
    }
    int pos = 4;
    while (pos < fileData.length)
    {
      if ((fileData[pos] == (byte)first) && (fileData[(pos + 1)] == (byte)second)) {
        return pos + 4;
      }
      pos += 4 + (fileData[(pos + 2)] & 0xFF | (fileData[(pos + 3)] & 0xFF) << 8);
    }
    return -1;
  }
  
  /**
   * Unsigned 16-bit little-endian value, 0 to 65535.
   */
  private static int readShort(SpriteSheet sheet, int pos)
  {
    if (!initialized) {
      return 0;
    }
    return sheet.data[pos] & 0xFF | (sheet.data[(pos + 1)] & 0xFF) << 8;
  }
  
  /**
   * Sets up a sheet for a single or in-memory image with one image and one frame, and paletteTotal
   * palettes when palette data is given, then hands off to loadImages.
   */
  private static boolean prepareImages(String path, SpriteSheet sheet, byte[] imageData, byte[] paletteData, int paletteOffset, int colorCount, int paletteTotal, boolean strideFromHeader)
  {
    if (!initialized) {
      return false;
    }
    sheet.imageCount = 1;
    sheet.frameCount = 1;
    sheet.paletteCount = 1;
    if (paletteData != null) {
      sheet.paletteCount = paletteTotal;
    }
    return loadImages(path, sheet, imageData, paletteData, paletteOffset, colorCount, paletteTotal, strideFromHeader);
  }
  
  /**
   * Chooses the load path from the file name: fonts, .spr sheets, or anything else as a single
   * image. Each path sets the counts that loadImages uses to size the image table, and a failed
   * .spr read skips image loading and returns false.
   */
  private static boolean loadInto(String path, SpriteSheet sheet, byte[] paletteData, int paletteOffset, int colorCount, int paletteTotal, boolean strideFromHeader)
  {
    if (!initialized) {
      return false;
    }
    boolean loaded = false;
    if ((path.endsWith("font.png")) || (path.endsWith("fft.png")))
    {
      pathBuffer.setLength(0);
      pathBuffer.append(path);
      // Cuts the four-character extension, so "menu_font.png" becomes "menu_font.rff".
      pathBuffer.setLength(path.length() - 4);
      pathBuffer.append(".rff");
      sheet.data = ResourceLoader.readFile(pathBuffer.toString());
      sheet.font = FrameComposer.createFont(null, sheet.data);
      sheet.imageCount = 1;
      sheet.frameCount = 1;
      loaded = true;
    }
    else if (path.endsWith(".spr"))
    {
      if (readSpriteFile(path, sheet))
      {
        // Must follow readSpriteFile, which fills the data, chunk offsets and imageCount the frame
        // table reads.
        buildFrameTable(sheet);
        loaded = true;
      }
    }
    else
    {
      sheet.imageCount = 1;
      sheet.frameCount = 1;
      loaded = true;
    }
    // Set after the branches because no path above sets it, and loadImages sizes images by it.
    sheet.paletteCount = 1;
    if (paletteData != null) {
      sheet.paletteCount = paletteTotal;
    }
    if (loaded) {
      loaded = loadImages(path, sheet, null, paletteData, paletteOffset, colorCount, paletteTotal, strideFromHeader);
    }
    return loaded;
  }
  
  // Recomputes the CRC-32 of the PNG chunk whose data starts at chunkData and stores it after the data
  private static int updatePngCrc(byte[] png, int chunkData)
  {
    if (!initialized) {
      return 0;
    }
    // Steps back to the chunk type, since a PNG CRC covers type and data; the big-endian length
    // before the type plus 4 gives the bytes to hash.
    chunkData -= 4;
    int length = ((png[(chunkData - 4)] & 0xFF) << 24 | (png[(chunkData - 3)] & 0xFF) << 16 | (png[(chunkData - 2)] & 0xFF) << 8 | png[(chunkData - 1)] & 0xFF) + 4;
    int crc = -1;
    // Each byte is folded in least significant bit first, starting from all ones; the inverted
    // result is stored big-endian right after the data, in the chunk's CRC field.
    for (int i = 0; i < length; i++)
    {
      int value = (crc ^ png[(i + chunkData)]) & 0xFF;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 0x1) != 0) {
          value = -306674912 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }
      crc = value ^ crc >>> 8;
    }
    crc ^= 0xFFFFFFFF;
    png[(chunkData + length)] = ((byte)(crc >>> 24));
    png[(chunkData + length + 1)] = ((byte)(crc >> 16));
    png[(chunkData + length + 2)] = ((byte)(crc >> 8));
    png[(chunkData + length + 3)] = ((byte)crc);
    return crc;
  }
  
  /**
   * Fills images[palette][image] by one of three paths: by file name, from imageData bytes, or
   * once per palette with a rewritten PLTE. Any exception makes it return false with the table
   * partly filled.
   */
  private static boolean loadImages(String path, SpriteSheet sheet, byte[] imageData, byte[] paletteData, int paletteOffset, int colorCount, int paletteTotal, boolean strideFromHeader)
  {
    if (!initialized) {
      return false;
    }
    int digitPos = 0;
    boolean ok = true;
    if (imageData == null)
    {
      pathBuffer.setLength(0);
      pathBuffer.append(path);
      pathBuffer.setLength(path.length() - 4);
      // Multi-image sheets use numbered files: "hero.spr" with three images loads "hero_0.png",
      // "hero_1.png" and "hero_2.png", and digitPos marks the digit to overwrite.
      if (sheet.imageCount > 1)
      {
        pathBuffer.append("_0");
        digitPos = pathBuffer.length() - 1;
      }
      pathBuffer.append(".png");
    }
    else
    {
      pathBuffer.setLength(0);
      pathBuffer.append(path);
    }
    sheet.images = new Image[sheet.paletteCount][sheet.imageCount];
    try
    {
      for (int image = 0; image < sheet.imageCount; image++)
      {
        if ((sheet.imageCount > 1) && (imageData == null)) {
          // Adding 48 gives the ASCII digit, so only indices 0 to 9 name files correctly.
          pathBuffer.setCharAt(digitPos, (char)(image + 48));
        }
        if ((paletteData == null) && (imageData == null))
        {
          sheet.images[0][image] = ResourceLoader.loadImage(pathBuffer.toString());
        }
        else if ((imageData != null) && (paletteData == null))
        {
          sheet.images[0][image] = Image.createImage(imageData, 0, ResourceLoader.findLength(path));
          System.gc();
        }
        else
        {
          // The length found for the file bounds the chunk scan and the bytes passed to
          // createImage.
          int size = ResourceLoader.findLength(pathBuffer.toString());
          byte[] png = imageData == null ? ResourceLoader.readFile(pathBuffer.toString()) : imageData;
          if (png != null)
          {
            // Locate the data of the PNG's PLTE chunk
            int paletteStart;
            if (initialized)
            {
              // PNG chunks start after the 8-byte signature; each is a 4-byte big-endian length, a
              // 4-byte type, the data and a 4-byte CRC, hence the step of length plus 12.
              int chunkPos = 8;
              while (true)
              {
                if (chunkPos >= size)
                {
                  paletteStart = -1;
                  break;
                }
                if ((png[(chunkPos + 4)] == 80) && (png[(chunkPos + 5)] == 76) && (png[(chunkPos + 6)] == 84) && (png[(chunkPos + 7)] == 69))
                {
                  paletteStart = chunkPos + 8;
                  break;
                }
                chunkPos += ((png[chunkPos] & 0xFF) << 24 | (png[(chunkPos + 1)] & 0xFF) << 16 | (png[(chunkPos + 2)] & 0xFF) << 8 | png[(chunkPos + 3)] & 0xFF) + 8 + 4;
              }
            }
            else
            {
              paletteStart = 0;
            }
            // An untouched copy lets every palette start from the same bytes.
            byte[] basePng = new byte[png.length];
            System.arraycopy(png, 0, basePng, 0, png.length);
            int stride;
            // Palettes sit stride bytes apart: 16 colours give a stride of 48, so palettes start
            // at paletteOffset, +48, +96 and so on. With strideFromHeader, the stride is read
            // little-endian from bytes 4 and 5 of paletteData.
            if (!strideFromHeader) {
              stride = colorCount * 3;
            } else {
              stride = paletteData[4] & 0xFF | (paletteData[5] & 0xFF) << 8;
            }
            int source = paletteOffset;
            for (int palette = 0; palette < paletteTotal; palette++)
            {
              byte[] palettedPng = new byte[basePng.length];
              System.arraycopy(basePng, 0, palettedPng, 0, basePng.length);
              // Without a PLTE chunk, every palette yields the unchanged image.
              if (paletteStart > 0)
              {
                // Only colorCount entries are replaced, so the PLTE chunk must hold at least that
                // many.
                for (int i = 0; i < colorCount * 3; i++) {
                  palettedPng[(paletteStart + i)] = paletteData[(source + i)];
                }
                updatePngCrc(palettedPng, paletteStart);
              }
              // Creation is skipped only with seven palettes, a font sheet and mode 5, for
              // palettes other than 0 and 5; those slots stay null, and createFont remaps around
              // them.
              if ((sheet.paletteCount != 7) || ((sheet.paletteCount == 7) && (((RangeTimer.mode == 5) && (sheet.font != null) && ((palette == 5) || (palette == 0))) || (sheet.font == null) || (RangeTimer.mode != 5))))
              {
                sheet.images[palette][image] = Image.createImage(palettedPng, 0, size);
                System.gc();
                sheet.images[palette][image].getWidth();
              }
              // Advances even when creation is skipped, so each palette index stays aligned with
              // its data.
              source += stride;
            }
          }
        }
      }
    }
    catch (Exception exception)
    {
      ok = false;
    }
    return ok;
  }
  
  /**
   * Succeeds whenever the file can be read, even if chunks are missing. imageCount comes from the
   * fifth byte of the HD data and keeps its old value when there is no HD chunk.
   */
  private static boolean readSpriteFile(String path, SpriteSheet sheet)
  {
    if (!initialized) {
      return false;
    }
    boolean ok = false;
    sheet.data = ResourceLoader.readFile(path);
    if (sheet.data != null)
    {
      sheet.chunkOffsets = new int[10];
      sheet.chunkEntrySizes = new byte[10];
      for (int i = 0; i < 10; i++)
      {
        sheet.chunkOffsets[i] = findChunk(sheet.data, CHUNK_TAGS[i][0], CHUNK_TAGS[i][1]);
        sheet.chunkEntrySizes[i] = 2;
        // When neither variant exists, the offset stays -1 but the entry size becomes 4.
        if ((CHUNK_TAGS[i][1] == 'b') && (sheet.chunkOffsets[i] == -1))
        {
          sheet.chunkOffsets[i] = findChunk(sheet.data, CHUNK_TAGS[i][0], 's');
          sheet.chunkEntrySizes[i] = 4;
        }
      }
      ok = true;
      if (sheet.chunkOffsets[0] > 0) {
        sheet.imageCount = sheet.data[(sheet.chunkOffsets[0] + 4)] & 0xFF;
      }
    }
    return ok;
  }
  
  /**
   * The HD data starts with the frame count and the alias count, and the first pass gives each
   * non-aliased frame the running module total as its start. Alias entries are pairs of 16-bit
   * frame and source frame and must be sorted by frame, since only the next one is checked.
   * Example: counts 2, 1, 3 with frame 1 aliased to 0 give starts 0, unset, 2, and the second pass
   * sets frame 1 to 0.
   */
  private static void buildFrameTable(SpriteSheet sheet)
  {
    if (!initialized) {
      return;
    }
    int frames = readShort(sheet, sheet.chunkOffsets[0]);
    int aliases = readShort(sheet, sheet.chunkOffsets[0] + 2);
    sheet.frameCount = frames;
    sheet.frameModuleStart = new short[frames];
    int frame = 0;
    int moduleIndex = 0;
    int infoPos = sheet.chunkOffsets[1];
    int aliasPos = sheet.chunkOffsets[2];
    while (frame < frames)
    {
      if ((aliases > 0) && (readShort(sheet, aliasPos) == frame))
      {
        aliasPos += 4;
      }
      else
      {
        sheet.frameModuleStart[frame] = ((short)moduleIndex);
        moduleIndex += sheet.data[infoPos] & 0x1F;
      }
      frame++;
      infoPos++;
    }
    // Aliased frames reuse the modules of another frame
    int alias = 0;
    int pos = sheet.chunkOffsets[2];
    while (alias < aliases)
    {
      // Only the start is copied; an aliased frame's module count still comes from its own FR
      // byte.
      sheet.frameModuleStart[readShort(sheet, pos)] = sheet.frameModuleStart[readShort(sheet, pos + 2)];
      alias++;
      pos += 4;
    }
    // Runs cellWidth before frameWidths is assigned, so widths are measured from module data
    // rather than read from the cache.
    if (sheet.chunkOffsets[7] > 0)
    {
      short[] widths = new short[frames];
      for (int i = 0; i < frames; i++) {
        widths[i] = ((short)sheet.cellWidth(i));
      }
      sheet.frameWidths = widths;
    }
  }
  
  /**
   * Every call here happens while initialized is still false, so each returns at its own guard,
   * and the text-width block is skipped for the same reason with a loop count of zero. Only the
   * final assignment changes state, after which all methods do their work.
   */
  public final void init()
  {
    if (initialized) {
      return;
    }
    load("");
    loadFromBytes("", null, 0, 0, 0, true);
    String path = "";
    if (initialized)
    {
      SpriteSheet sheet = new SpriteSheet();
      if (!prepareImages(path, sheet, null, null, 0, 0, 0, true)) {
        sheet = null;
      }
    }
    cellWidth(0);
    cellHeight(0);
    int remaining = 0;
    int charIndex = 0;
    char[] chars = null;
    SpriteSheet target = this;
    if (initialized)
    {
      int defaultWidth = 0;
      if (target.chunkOffsets[7] > 0) {
        // Glyphs without an index fall back to this width, the first byte of the fH data.
        defaultWidth = target.data[target.chunkOffsets[7]] & 0xFF;
      }
      int totalWidth = 0;
      for (; remaining > 0; remaining--)
      {
        char ch = chars[charIndex];
        SpriteSheet glyphSheet = target;
        int glyph;
        if (!initialized)
        {
          glyph = 0;
        }
        else
        {
          int glyphPos = -1;
          // Characters outside printable ASCII are found by a linear search of fU entries of 4
          // bytes each, a character code and then a glyph index. Others index fA directly at 2
          // bytes per character from space, so 'A' (65) reads at fA + 66.
          if ((ch <= ' ') || (ch >= '\u0080'))
          {
            int entryPos = glyphSheet.chunkOffsets[9];
            // The number of fU entries is stored little-endian at offset 2 of the fH data.
            int entries = glyphSheet.data[(glyphSheet.chunkOffsets[7] + 2)] & 0xFF | (glyphSheet.data[(glyphSheet.chunkOffsets[7] + 2 + 1)] & 0xFF) << 8;
            while (entries > 0)
            {
              if ((glyphSheet.data[entryPos] & 0xFF | (glyphSheet.data[(entryPos + 1)] & 0xFF) << 8) == ch)
              {
                glyphPos = entryPos + 2;
                break;
              }
              entries--;
              entryPos += 4;
            }
          }
          else
          {
            glyphPos = glyphSheet.chunkOffsets[8] + (ch - 32 << 1);
          }
          if (glyphPos > 0) {
            glyphPos = glyphSheet.data[glyphPos] & 0xFF | (glyphSheet.data[(glyphPos + 1)] & 0xFF) << 8;
          }
          glyph = glyphPos;
        }
        if (glyph > 0) {
          totalWidth += target.cellWidth(glyph);
        } else {
          totalWidth += defaultWidth;
        }
        charIndex++;
      }
    }
    paint(null, 0, 0, 0, 0, 0, 0);
    createFont(0);
    prepareImages("", null, null, null, 0, 0, 0, false);
    loadInto("", null, null, 0, 0, 0, false);
    updatePngCrc(null, 0);
    loadImages("", null, null, null, 0, 0, 0, false);
    readSpriteFile("", null);
    buildFrameTable(null);
    initialized = true;
  }
}
