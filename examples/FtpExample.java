import com.elrorio.inet.ftp.FtpBaseImplementation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects to an FTP server, uploads a local file, prints the names in the
 * remote directory and downloads the file back next to the original, as
 * FILE.downloaded.
 * <p>
 * Usage: <code>java -cp target/classes examples/FtpExample.java HOST PORT USER PASSWORD FILE</code>
 */
public class FtpExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: FtpExample HOST PORT USER PASSWORD FILE");
            // Exits with status 2 on a wrong argument count, before any connection is opened.
            System.exit(2);
        }
        File file = new File(args[4]);
        FtpBaseImplementation ftp = new FtpBaseImplementation();
        ftp.setHost(args[0]);
        ftp.setPort(Integer.parseInt(args[1]));
        ftp.setUser(args[2]);
        ftp.setPassword(args[3]);
        ftp.connect();
        try {
            try (InputStream in = new FileInputStream(file)) {
                // Offset 0 sends the whole file. file.length() only feeds the progress events, and
                // the last false means no upload event is fired.
                ftp.upload(in, file.getName(), false, 0, file.length(), false);
            }
            System.out.println("Uploaded " + file.getName() + " to " + ftp.getDir() + ", which holds:");
            // An empty argument sends NLST without a directory, so the current directory is
            // listed.
            for (Object name : ftp.getNameListing("")) {
                System.out.println("  " + name);
            }
            File copy = new File(file.getPath() + ".downloaded");
            try (OutputStream out = new FileOutputStream(copy)) {
                ftp.download(out, file.getName(), 0);
            }
            System.out.println("Downloaded it back to " + copy + " (" + copy.length() + " bytes)");
        } finally {
            // Runs even when a transfer fails, so QUIT is sent and the control socket is closed.
            ftp.disconnect();
        }
    }
}
