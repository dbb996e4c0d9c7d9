/*
 * Sends the feature-listing command, rejects a negative reply and stores the reply's body lines as
 * the feature list. execute must run before getFeatures, which clones the stored array and would
 * otherwise find the field null.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class FeatRequest extends AbstractRequest {

    private static final String terminatorPrefix = "".intern();
    private static final String featCommand = "".intern();
    private String[] features;

    public String[] getFeatures() {
        return features.clone();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void execute(ClientProtocolInterpreter cpi) throws FtpException {
        Checks.checkNotNull(cpi);

        assertIsValid();

        cpi.sendCommand(featCommand);
        String reply = cpi.receiveReply();

        assertIsPositive(reply);

        BufferedReader reader = new BufferedReader(new StringReader(reply));
        List list = new ArrayList();

        try {
            // The first reply line is skipped; only the lines after it are treated as features.
            reader.readLine();
            String line;

            while ((line = reader.readLine()) != null) {
                // The line is lowercased so the terminator matches in any case; that line and
                // every line after it are dropped.
                if (line.toLowerCase().startsWith(terminatorPrefix)) {
                    break;
                }

                list.add(line);
            }

            features = (String[]) list.toArray(new String[list.size()]);
        } catch (Exception e) {
            // Any failure while reading is rethrown as FtpException with the original kept as
            // cause.
            throw new FtpException(e.getMessage(), e);
        }
    }
}
