package com.fragmentDialog;

import android.app.Activity;

/** The book's overview screen, opened from the notification of a track that cannot be checked. */
public class BookOverview extends Activity {
}
