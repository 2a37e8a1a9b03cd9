/*
 * Walks through the app the way a user would, against a local TV server with the adtech ads
 * configuration, printing what each screen shows and saving pictures of three screens. It lists
 * every group and channel with the names of the row icons, then opens World News 24's guide. It
 * plays the programme on air through the guide's result, waits past the pre-roll ad, then opens
 * Recordings from the menu. The qualifiers fix a landscape 960 by 540 dp screen, and native
 * graphics mode lets the saved pictures hold real drawn pixels.
 */
package com.calvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.RecordingsActivity;
import com.calvezo.app.activity.TvGuideActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.adapter.TvguideAdapter;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.TVGuideItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.TvServer;

/**
 * The app's start (README: mvn -B test -Dtest=Launch): plays the host's part, then uses the app
 * as a person would and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        TvServer server = TestSupport.startServer("adtech", 0, TestSupport.EMAIL, TestSupport.PASSWORD);
        System.out.println("TV server on http://127.0.0.1:" + server.getPort() + ", account " + TestSupport.EMAIL);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_channels_list);
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
        ChannelsAdapter adapter = (ChannelsAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println(((Group) adapter.getGroup(g)).getTitle());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Rows are asked of the adapter directly rather than found among the list's
                // children. This way every channel of every group is printed, whether or not the
                // list has drawn it.
                View row = adapter.getChildView(g, c, false, null, list);
                System.out.println("  " + ((Channel) adapter.getChild(g, c)).getTitle() + "  ["
                        + icon(row, R.id.channels_list_item_free_indicator) + ", "
                        + icon(row, R.id.channels_list_item_type) + ", "
                        + icon(row, R.id.channels_list_item_tvguide) + "]");
            }
        }

        // The guide button of World News 24, then the play icon of the programme on air.
        adapter.getChildView(0, 0, false, null, list).findViewById(R.id.channels_list_item_tvguide).performClick();
        // The guide's intent is read from the shadow. It is used both to build the guide activity
        // and, later, to hand the guide's result back to main.
        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class, guideIntent).setup().get();
        ListView guideList = (ListView) guide.findViewById(R.id.tvguide_list);
        TestSupport.waitFor(() -> guideList.getAdapter() != null);
        TvguideAdapter guideAdapter = (TvguideAdapter) guideList.getAdapter();
        int onAir = 0;
        System.out.println("TV guide of World News 24:");
        for (int p = 0; p < guideAdapter.getCount(); p++) {
            TVGuideItem item = (TVGuideItem) guideAdapter.getItem(p);
            if (item.isSeparator()) {
                System.out.println("  -- " + item.getSeparatorTitle());
            }
            // Keeps the position of the last item on air. If no item is active, it stays 0 and the
            // first item's play icon is the one clicked.
            onAir = item.isActive() ? p : onAir;
            System.out.println("  " + item.getStartTime() + "  " + item.getProgrammeName() + (item.isActive() ? "  (on air)" : ""));
        }
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        picture(guide, "target/launch-tvguide.png");
        guideAdapter.getView(onAir, null, guideList).findViewById(R.id.tvguide_list_item_active).performClick();
        // receiveResult delivers the guide's result code and intent to main as the answer to the
        // guide intent. That is what makes main start the chosen programme.
        shadowOf(main).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());

        VideoView video = (VideoView) main.findViewById(R.id.main_video);
        // The URI is set only after the pre-roll ad has ended, the same order AdsTest checks for
        // Cinema One.
        TestSupport.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        System.out.println("After the pre-roll ad, playing " + shadowOf(video).getVideoURIString());
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        picture(main, "target/launch-main.png");

        // The menu's Recordings.
        shadowOf(main).clickMenuItem(1);
        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView recordingsList = (ListView) recordings.findViewById(R.id.recordings_list);
        // Waits until the adapter reports at least one recording, so the loop below has rows to
        // print.
        TestSupport.waitFor(() -> recordingsList.getAdapter().getCount() > 0);
        System.out.println("Recordings:");
        for (int p = 0; p < recordingsList.getAdapter().getCount(); p++) {
            View row = recordingsList.getAdapter().getView(p, null, recordingsList);
            // Each recording row is read through the platform's two-line text1 and text2 ids.
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + "  "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        picture(recordings, "target/launch-recordings.png");
        server.stop();
    }

    /**
     * Returns the drawable's resource entry name with the "channels_list_item_" prefix removed,
     * e.g. channels_list_item_type_live becomes "type_live". A hidden icon of any of the three ids
     * is reported as "no type icon".
     */
    private static String icon(View row, int id) {
        ImageView view = (ImageView) row.findViewById(id);
        if (view.getVisibility() != View.VISIBLE) {
            return "no type icon";
        }
        return row.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId())
                .replace("channels_list_item_", "");
    }

    /**
     * Draws the window's decor view into a bitmap of its current size and writes it as a PNG. The
     * view must already be laid out, since createBitmap rejects a zero width or height. The file's
     * directory must exist, or FileOutputStream throws.
     */
    private static void picture(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file);
    }
}
