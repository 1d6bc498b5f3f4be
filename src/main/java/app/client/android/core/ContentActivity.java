package app.client.android.core;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities that host one content screen (splash, sign-up and login flows).
 */
public class ContentActivity extends AppCompatActivity {
}
