import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image pack: one or more PNG images and a table of frames (rectangles inside them).
 * Layout: byte L; L x (int n; n bytes PNG); short F; F x (byte image, short x, short y, short w, short h).
 * Images stay as PNG bytes until they are first needed.
 */
public class BattleMenu {

    int id;
    int width;
    int height;
    String path;

    byte[][] imageData;
    Image[] images;
    int[] frameImage;
    int[] frameX;
    int[] frameY;
    int[] frameW;
    int[] frameH;

    /** Reads the whole pack from in; the caller closes the stream. */
    public BattleMenu(int id, InputStream in, int width, int height) throws IOException {
        this.id = id;
        this.width = width;
        this.height = height;
        read(in);
    }

    /** Remembers the path; load() reads it. */
    public BattleMenu(int id, String path, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.path = path;
    }

    /** Reads the pack from the path given to the constructor and decodes every image. */
    public void load() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path);
            read(in);
            for (int i = 0; i < images.length; i++) {
                loadLayer(i);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("image pack not found: " + path);
        }
        DataInputStream data = new DataInputStream(in);
        int count = data.readUnsignedByte();
        byte[][] bytes = new byte[count][];
        for (int i = 0; i < count; i++) {
            bytes[i] = new byte[data.readInt()];
            data.readFully(bytes[i]);
        }
        int frames = data.readUnsignedShort();
        int[] img = new int[frames];
        int[] fx = new int[frames];
        int[] fy = new int[frames];
        int[] fw = new int[frames];
        int[] fh = new int[frames];
        for (int i = 0; i < frames; i++) {
            img[i] = data.readUnsignedByte();
            fx[i] = data.readShort();
            fy[i] = data.readShort();
            fw[i] = data.readShort();
            fh[i] = data.readShort();
        }
        imageData = bytes;
        images = new Image[count];
        frameImage = img;
        frameX = fx;
        frameY = fy;
        frameW = fw;
        frameH = fh;
    }

    /** Decodes image i now (its PNG bytes are then dropped); nothing if i is not an image of the pack. */
    public void loadLayer(int i) throws IOException {
        if (images == null || i < 0 || i >= images.length || images[i] != null || imageData[i] == null) {
            return;
        }
        try {
            images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad image " + i + " in pack " + path);
        } finally {
            // a failed image is not decoded again on every draw
            imageData[i] = null;
        }
    }

    /** Drops images and frames. */
    public void unload() {
        imageData = null;
        images = null;
        frameImage = null;
        frameX = null;
        frameY = null;
        frameW = null;
        frameH = null;
    }

    /** Image of a frame, decoded if needed; null when the frame or its image is missing. */
    private Image imageOf(int frame) {
        if (frameImage == null || frame < 0 || frame >= frameImage.length) {
            return null;
        }
        int i = frameImage[frame];
        try {
            loadLayer(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return i < images.length ? images[i] : null;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, boolean flip) {
        drawFrameTransformed(g, frame, x, y, anchor, flip ? 2 : 0);
    }

    /** transform is a Sprite TRANS_* code: 1 vertical flip, 2 mirror, 3 rotate 180. The clip is left as it is. */
    public void drawFrameTransformed(Graphics g, int frame, int x, int y, int anchor, int transform) {
        Image image = imageOf(frame);
        if (image == null) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(image, frameX[frame], frameY[frame], frameW[frame], frameH[frame], transform, x, y, anchor);
    }

    public void drawFrameAt(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT, false);
    }

    public int frameWidth(int frame) {
        if (frameW == null || frame < 0 || frame >= frameW.length) {
            return 0;
        }
        return frameW[frame];
    }

    public int frameHeight(int frame) {
        if (frameH == null || frame < 0 || frame >= frameH.length) {
            return 0;
        }
        return frameH[frame];
    }

    /** Map packs: fills the map buffer black. */
    public void clear() {
        Graphics g = MapLayer.layerGraphics;
        g.setClip(0, 0, MapLayer.width, MapLayer.height);
        g.setColor(0);
        g.fillRect(0, 0, MapLayer.width, MapLayer.height);
    }

    /** Map packs: draws every image of the pack at (0, 0) on the map buffer. */
    public void flush() {
        if (images == null) {
            return;
        }
        Graphics g = MapLayer.layerGraphics;
        for (int i = 0; i < images.length; i++) {
            try {
                loadLayer(i);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (images[i] != null) {
                g.drawImage(images[i], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
