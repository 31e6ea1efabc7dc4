package com.amazon.android.app;

import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * @hide
 *
 * This set of classes deal with the on-disk manifest used by download api. There is a reader and writer class for
 * download manifest. Since manifest file format can evolve inter-compatibility can be an issue with download api. We
 * will try to minimize changes we make in the manifest file format so that we do not need to build appropriate
 * compatibility modules (by leveraging the version format).
 *
 * The entry for version 1 looks like the following (multiple entries can be written into the manifest file)
 *
 * - a single line with version number
 * - an empty line
 * - one or more lines of source (and destination) uri generators - one per line. Each generator starts with an
 *   integer id
 * - one or more lines in pairs (source URL followed source generator), a space separated list of template args. (and
 *   corresponding destination URL followed by destination generator, and args)
 *
 */
public class DownloadManifestApi {
    protected static final String TAG = "AmazonDownloadManager.ManifestApi";

    /**
     * Interface for the manifest reader.
     */
    public static interface ManifestReader {

        /**
         * Initializes the manifest reader with large manifest file and a starting offset to start reading from
         *
         * @param file
         *            input manifest file
         * @param startOff
         *            offset to start reading from
         * @throws FileNotFoundException
         * @throws IOException
         */
        public void init(File file, long startOff) throws FileNotFoundException, IOException;

        /**
         * Fills up the array <code>uris</code> with next few entries from the manifest file. Refer to the class
         * comment for details on manifest file format.
         *
         * @param uris
         *            array of string where entries will be placed
         * @return offset within the file where the entry started, -1 at the end of the file
         * @throws IOException
         */
        public long getNextUris(String[] uris) throws IOException;

        /**
         * Cleans up the reader
         */
        public void close();

        /**
         * Returns the format of the underlying manifest file format.
         */
        public int getVersion();
    }

    /**
     * Generates+Initializes an appropriate reader object for the file format of the underlying manifest file.
     *
     * @param version
     *            format of the underlying manifest file
     * @return the corresponding reader object
     */
    public static ManifestReader getReader(int version) {
        // Returns null for any version other than 1, so callers must check before use.
        ManifestReader manifestReader = null;
        switch (version) {
            case 1:
                manifestReader = new ManifestReaderV1();
                break;
            default:
                Log.e(TAG, "unknown version");
        }
        return manifestReader;
    }

    /**
     * Helper function to write out the manifest version.
     *
     * @param br
     *            BufferedWriter to write into
     * @param version
     *            version of the manifest file format.
     * @throws Exception
     */
    public static final void writeVersion(BufferedWriter br, int version) throws Exception {
        // Writes the version line plus the empty line that ManifestReaderV1.setupMap reads past as
        // its second line.
        br.write(version + "\n\n");
    }

    /**
     * Reads the format version of a manifest file.
     *
     * @param file
     *            java handle for the manifest.
     * @return file version, -1 for error.
     */
    public static int readVersion(File file) throws Exception {
        // Stays -1 when the first line is missing or not an integer, since parseInt of null also
        // throws. A missing file throws from the FileReader constructor, before the try.
        int result = -1;
        // A 200-char buffer is enough because only the first line is read.
        BufferedReader br = new BufferedReader(new FileReader(file), 200);
        try {
            result = Integer.parseInt(br.readLine());
        } catch (Exception ex) {
            Log.e(TAG, "cannot get version", ex);
        } finally {
            br.close();
        }
        return result;

    }

    /**
     * A reader for version 1 of the manifest file format.
     */
    public static class ManifestReaderV1 implements ManifestReader {

        /**
         * Maps a generator id to its whole token array. Token 0 is the id itself, so template
         * terms start at index 1.
         */
        Map<Integer, String[]> mGenMap = new HashMap<Integer, String[]>();

        /**
         * Character offset into the file, counted as line length plus one. This assumes every line
         * ends in a single '\n'.
         */
        long mPos = 0;

        File mFile;

        BufferedReader mBr;

        boolean eofr = false;

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public void init(File file, long startOff) throws FileNotFoundException, IOException {
            mFile = file;
            FileInputStream fis = new FileInputStream(mFile);
            mBr = new BufferedReader(new InputStreamReader(fis));
            mPos = 0;
            eofr = false;

            // setupMap consumes the header and generator lines. An offset within that region
            // starts at the first entry, and a larger one skips only the remainder. For example,
            // mapSize 40 and startOff 100 skip 60 chars.
            long mapSize = setupMap();
            if (startOff > mapSize) {
                mBr.skip(startOff - mapSize);
                mPos = startOff;
            }
        }

        @Override
        public void close() {
            try {
                if (mBr != null) {
                    mBr.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Close of manifest file failed", ex);
            }
        }

        private int getLineSize(String str) {
            // A null line (end of file) still counts one character.
            return str == null ? 1 : (str.length() + 1);
        }

        private long setupMap() throws IOException {

            String s = mBr.readLine();
            mPos = getLineSize(s);

            s = mBr.readLine();
            // the empty line after the version is only a newline
            mPos++;
            s = mBr.readLine();
            mPos += getLineSize(s);

            // Generators end at the first empty line, which the writer emits before the first args
            // entry. End of file also stops the loop.
            while (s != null && !s.isEmpty()) {
                String[] tokens = s.split("\\s+");
                int key = Integer.parseInt(tokens[0]);
                mGenMap.put(key, tokens);
                s = mBr.readLine();
                mPos += getLineSize(s);
            }
            return mPos;
        }

        private String inlay(String[] sta, int psa, String[] stb, int psb) {
            int posa = psa, posb = psb;
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < stb.length - psb;) {
                if ((sta != null) && (posa < sta.length)) {
                    buff.append(sta[posa++]);
                }
                buff.append(stb[posb++]);
                i++;
            }
            while ((sta != null) && (posa < sta.length)) {
                buff.append(sta[posa++]);
            }
            return buff.toString();
        }

        @Override
        public long getNextUris(String[] uris) throws IOException {
            // Once end of file has been seen, later calls return -1 without reading.
            long pos = -1;
            if (eofr) {
                return pos;
            }
            pos = mPos;
            String s = mBr.readLine();
            if (s == null) {
                eofr = true;
                return -1;
            }

            // get the source template
            mPos += (s.length() + 1);
            String[] srcTemplate = s.split("\\s+");

            // get the dest template
            s = mBr.readLine();
            mPos += (s.length() + 1);

            String[] dstTemplate = s.split("\\s+");

            // uris needs at least three slots: [0] is the first token of the source line, [1] the
            // expanded source and [2] the expanded destination. On the source line the generator
            // id is token 1 and args start at 2. On the destination line the id is token 0 and
            // args start at 1.
            uris[0] = srcTemplate[0];
            int idx = Integer.parseInt(srcTemplate[1]);
            String[] t = mGenMap.get(idx);
            uris[1] = inlay(t, 1, srcTemplate, 2);

            t = mGenMap.get(Integer.parseInt(dstTemplate[0]));
            uris[2] = inlay(t, 1, dstTemplate, 1);
            return pos;
        }
    }

    /**
     * A writer for version 1 of the manifest file format.
     */
    public static class ManifestWriterV1 {

        BufferedWriter fo;

        int genIdx;

        boolean argsAdded;

        /**
         * Initializes the manifest writer.
         *
         * @param fo
         *            writer for the output manifest file
         * @throws Exception
         */
        public void init(BufferedWriter fo) throws Exception {
            // Ids start at 1 for the first generator.
            genIdx = 0;
            argsAdded = false;
            this.fo = fo;
            writeVersion(fo, 1);
        }

        /**
         * Drops the writer's reference to the output
         */
        public void clear() {
            // Does not flush or close fo. The caller that passed it in still owns it.
            this.fo = null;
        }

        /**
         * Tells us if any uri args had been added already
         */
        public boolean urisAdded() {
            return argsAdded;
        }

        /**
         * Adds a new uri generator to the manifest
         *
         * @param templateTerms
         *            generator terms (array of strings)
         * @return an unique id for the generator
         * @throws RemoteException
         */
        public int addUriGenerator(String... templateTerms) throws RemoteException {
            // All generators must precede any args, because the reader stops loading generators at
            // the empty line that the first addUriArgs call writes.
            if (argsAdded) {
                Log.e(TAG, " Uri generator cannot be added before args");
                throw new RemoteException();
            }
            try {
                genIdx++;
                fo.write(String.valueOf(genIdx));
                // Terms are joined by single spaces, and the reader splits on runs of whitespace.
                // Each term must therefore be non-empty and contain no whitespace.
                for (String term : templateTerms) {
                    fo.write(' ');
                    fo.write(term);
                }
                fo.write('\n');
            } catch (Exception ex) {
                Log.e(TAG, " error in write ", ex);
                throw new RemoteException();
            }
            // This id is what addUriArgs expects as genIdx or fgenIdx.
            return genIdx;
        }

        /**
         * Adds a new set of fill-in args to the manfiest
         *
         * @param uri
         *            unique uri terminal for the args
         * @param genIdx
         *            uri generator that has been used
         * @param uargs
         *            set of fill-in args to the uri generator
         * @param fgenIdx
         *            generator id for the file that contains the uri
         * @param fargs
         *            fill-in range for the file that contains the uri
         *
         * @throws RemoteException
         */
        public void addUriArgs(String uri, int genIdx, String[] uargs, int fgenIdx, String[] fargs)
                throws RemoteException {
            try {
                if (!argsAdded) {
                    // The single empty line separating generators from entries, written only on
                    // the first call.
                    fo.write('\n');
                    argsAdded = true;
                }
                fo.write(uri);
                fo.write(' ');
                // The genIdx parameter shadows the field, so this writes the caller's id, not the
                // writer's counter.
                fo.write(String.valueOf(genIdx));
                // The same whitespace rule applies to uri and to every arg in uargs and fargs.
                for (String arg : uargs) {
                    fo.write(' ');
                    fo.write(arg);
                }
                fo.write('\n');
                fo.write(String.valueOf(fgenIdx));
                for (String arg : fargs) {
                    fo.write(' ');
                    fo.write(arg);
                }
                fo.write('\n');
            } catch (Exception ex) {
                Log.e(TAG, " error in write ", ex);
                throw new RemoteException();
            }
        }
    }

}
