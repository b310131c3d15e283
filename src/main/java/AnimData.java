import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Animation data of a .anim resource: frames (image, source rectangle, offset) and actions (frame lists
 * with a tick count per frame).
 * Layout: byte F; F x (byte image, short x, short y, short w, short h, short dx, short dy);
 * byte A; A x (byte n; n x (byte frame, byte ticks)).
 */
public class AnimData {

    int[] frameImage;
    int[] frameX;
    int[] frameY;
    int[] frameW;
    int[] frameH;
    int[] frameDx;
    int[] frameDy;
    /** [action][i] = frame number / ticks it stays. */
    int[][] actionFrames;
    int[][] actionTicks;

    public AnimData() {
    }

    public void load(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("animation not found: " + path);
        }
        try {
            DataInputStream data = new DataInputStream(in);
            int frames = data.readUnsignedByte();
            frameImage = new int[frames];
            frameX = new int[frames];
            frameY = new int[frames];
            frameW = new int[frames];
            frameH = new int[frames];
            frameDx = new int[frames];
            frameDy = new int[frames];
            for (int i = 0; i < frames; i++) {
                frameImage[i] = data.readUnsignedByte();
                frameX[i] = data.readShort();
                frameY[i] = data.readShort();
                frameW[i] = data.readShort();
                frameH[i] = data.readShort();
                frameDx[i] = data.readShort();
                frameDy[i] = data.readShort();
            }
            int actions = data.readUnsignedByte();
            actionFrames = new int[actions][];
            actionTicks = new int[actions][];
            for (int a = 0; a < actions; a++) {
                int n = data.readUnsignedByte();
                actionFrames[a] = new int[n];
                actionTicks[a] = new int[n];
                for (int i = 0; i < n; i++) {
                    actionFrames[a][i] = data.readUnsignedByte();
                    actionTicks[a][i] = data.readUnsignedByte();
                }
            }
        } finally {
            in.close();
        }
    }
}
