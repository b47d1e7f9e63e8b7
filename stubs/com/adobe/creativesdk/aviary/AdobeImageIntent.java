// Stand-in for the Adobe Creative SDK photo editor's AdobeImageIntent: builds the Intent that asks
// the outside editor (a host program) to edit the data uri into the output file. The editor
// answers RESULT_OK with the output's Uri in EXTRA_OUTPUT_URI.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AdobeImageIntent {
    public static final String ACTION_EDIT = "com.adobe.creativesdk.aviary.EDIT";
    public static final String EXTRA_OUTPUT_URI = "extra-output-uri";

    public static class Builder {
        private Uri data;
        private File output;

        public Builder(Context context) {
        }

        public Builder setData(Uri data) {
            this.data = data;
            return this;
        }

        public Builder withOutput(File output) {
            this.output = output;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(ACTION_EDIT);
            intent.setData(data);
            intent.putExtra(EXTRA_OUTPUT_URI, Uri.fromFile(output));
            return intent;
        }
    }
}
