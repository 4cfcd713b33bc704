package ss.license;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ss.supersync.SuperSyncConstants;
import ss.util.NuUtils;

// writes integrity values of the given files to zkm/verify.txt
// createCheck file1 file2 file3 ...
public class createCheck implements SuperSyncConstants {

    public static void main(String[] args) {
        try {
            new createCheck().preload(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void preload(String[] s) throws IOException {
        DataOutputStream os = null;
        String fn = "zkm/verify.txt";
        File file = new File(fn);
        System.out.println("File=" + file.getAbsolutePath());
        os = new DataOutputStream(new FileOutputStream(file));
        // format of verification info in the file
        os.write(new String("self=" + createCheck.class.getName() + "\n").getBytes());
        for (int x = 0; x < s.length; x++) {
            String f = "M" + x;
            String c = NuUtils.checkIntegrity(s[x]);
            // store the index key and the integrity value
            os.write(new String(f + "=" + c + "\n").getBytes());
            System.out.println(s[x] + "=" + c);
        }

        os.write(new String("signature=").getBytes());
        os.close();
    }
}
