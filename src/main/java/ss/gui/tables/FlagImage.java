/*
 * Pairs a description and an icon with a test that decides whether a track shows that icon. test
 * reads the TrackFlag when one is set and otherwise defers to the stored TrackTest. The int
 * constructor supplies a SourceTest that sorts tracks into trash, local or remote, synchronized or
 * not. Each instance receives a distinct id string from a shared counter.
 */
package ss.gui.tables;

import org.eclipse.swt.graphics.Image;

import ss.gui.tables.FlagImageManager.TrackTest;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.util.log.DebugLog;
import ss.util.shop.PaintShop;

class FlagImage implements TrackTest {

    TrackTest tester;
    static int testindex = 0;
    final String text;
    boolean extended = false;
    final String ch;

    final Image image;
    final String imageName;
    final TrackFlag flag;

    public FlagImage(String desc, String img, TrackTest test) {
        text = desc;
        tester = test;
        imageName = img;
        flag = null;
        image = PaintShop.getImage(imageName);
        ch = genID();
        assert image != null;
    }

    public FlagImage(MediaKind k) {
        this.flag = null;
        this.text = k.getFormat();
        this.imageName = MediaKind.getFileImagePath(k);
        this.image = PaintShop.getImage(imageName);
        this.ch = genID();
    }

    public FlagImage(String desc, String s, TrackFlag flag) {
        text = desc;
        imageName = s;
        this.flag = flag;
        ch = genID();
        image = PaintShop.getImage(imageName);
        assert image != null;
    }

    static int sid = 0;

    /**
     * Ids come from a static counter: the first instance gets "|0|", the next "|1|", and so on.
     */
    private String genID() {
        int n = sid++;
        return ("|" + n + "|");
    }

    /**
     * testID indexes both the name and image arrays, so it must be below kNumSourceTests.
     */
    public FlagImage(int testID) {
        this(sourceNames[testID], sourceImages[testID], new SourceTest(testID));
        extended = true;
    }

    class ExtensionTest implements TrackTest {
        public boolean test(Track t) {
            // Matches only when the track's extension equals the description text exactly.
            return t.getExtension().equals(text);
        }
    };

    /**
     * The order here and in sourceImages must match the k test constants below.
     */
    public final static String[] sourceNames = { "In Trash", "Local", "Remote", "Local-Synchronized",
            "Remote-Synchronized", };

    static final int kTrashTest = 0;
    static final int kLocalTest = 1;
    static final int kRemoteTest = 2;
    static final int kLocalSynced = 3;
    static final int kRemoteSynced = 4;
    public static final int kNumSourceTests = 5;

    public final static String[] sourceImages = { "flags10/trash.png", "flags10/bullet_gray.gif",
            "flags10/bullet_blue.gif", "flags10/bullet_green.gif", "flags10/bullet_cyan.gif", };

    final static class SourceTest implements TrackTest {
        int test;

        SourceTest(int i) {
            test = i;
        }

        @Override
        public boolean test(Track t) {
            // Local and remote split again on synchronization: a local track matches kLocalTest
            // when unsynchronized and kLocalSynced when synchronized; an unknown index is reported
            // and fails.
            switch (test) {
            case kRemoteTest:
                return (t.isRemote() && !t.isSynchronized());

            case kLocalTest:
                return (t.isLocal() && !t.isSynchronized());

            case kTrashTest:
                return t.getFlag(TrackFlag.kInTrash);

            case kLocalSynced:
                return (t.isLocal() && t.isSynchronized());

            case kRemoteSynced:
                return (t.isRemote() && t.isSynchronized());
            }
            DebugLog.report("bad case FlagImage " + test);
            return false;
        }
    };

    public boolean test(Track t) {
        assert t != null;
        // A flag, when present, takes precedence over the tester.
        if (flag == null) {
            return tester.test(t);
        } else {
            return t.getFlag(flag);
        }
    }

    public String toString() {
        // Joins description, image path and id as text=image/|n|.
        return text + "=" + imageName + "/" + ch;
    }
}
