/*
 * Stands in for com.google.api.services.drive.Drive (google-api-services-drive v3; its client
 * needs Play Services auth and the Drive host). Plain stand-in: no network, no Play Services.
 * Requests are built as usual, and every execute() throws IOException, which the callers report
 * through their failure listeners.
 */
package com.google.api.services.drive;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;

public class Drive {
    private final String mApplicationName;

    private Drive(String applicationName) {
        mApplicationName = applicationName;
    }

    public Files files() {
        return new Files();
    }

    private static IOException unavailable() {
        return new IOException("Google Drive cannot be reached from this build");
    }

    public class Files {
        /**
         * The metadata and content are ignored here, while the real create puts them into the
         * request it sends.
         */
        public Create create(File meta) throws IOException {
            return new Create();
        }

        public Create create(File meta, FileContent content) throws IOException {
            return new Create();
        }

        public Get get(String fileId) throws IOException {
            return new Get();
        }

        public Delete delete(String fileId) throws IOException {
            return new Delete();
        }

        public Update update(String fileId, File meta, FileContent content) throws IOException {
            return new Update();
        }

        public List list() throws IOException {
            return new List();
        }

        public class Create {
            public Create setFields(String f) {
                return this;
            }

            public File execute() throws IOException {
                throw unavailable();
            }
        }

        public class Get {
            public File execute() throws IOException {
                throw unavailable();
            }

            public InputStream executeMediaAsInputStream() throws IOException {
                throw unavailable();
            }
        }

        public class Delete {
            public Void execute() throws IOException {
                throw unavailable();
            }
        }

        public class Update {
            public File execute() throws IOException {
                throw unavailable();
            }
        }

        public class List {
            /**
             * setFields, setQ and setSpaces drop their argument here, while the real List sends
             * each one as a query parameter.
             */
            public List setFields(String f) {
                return this;
            }

            public List setQ(String q) {
                return this;
            }

            public List setSpaces(String s) {
                return this;
            }

            public FileList execute() throws IOException {
                throw unavailable();
            }
        }
    }

    public static final class Builder {
        private String mApplicationName;

        /**
         * The transport, JSON factory and credential are ignored, unlike the real Builder, which
         * uses them to send and authorise requests.
         */
        public Builder(HttpTransport t, JsonFactory j, Object credential) {
        }

        public Builder setApplicationName(String n) {
            mApplicationName = n;
            return this;
        }

        public Drive build() {
            return new Drive(mApplicationName);
        }
    }
}
