/*
 * Robolectric tests of the record dialog that the recordingfunc bridge opens: taking a recording,
 * replaying and discarding it, saving it with its length, closing mid-recording, and playing an
 * existing file through openRecord. Time moves forward through Session.settle and the main looper,
 * and results are read from the dialog's views and from the "recorded" callback that Page.callback
 * catches.
 */
package com.selvono.access;

import android.app.Dialog;
import android.widget.TextView;

import com.selvono.access.js.RecordingFunc;
import com.selvono.app.main.Session;
import com.selvono.xsimple.crm.formal.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * The dialog's clock text, minutes and seconds as in "00'01''".
     */
    private static String clock(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_record)).getText().toString();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The record dialog recordingfunc's goRecord opens, answering the page's "recorded". */
    private static Dialog record(Page page) {
        RecordingFunc recording = page.bridge("recordingfunc");
        recording.goRecord("{\"sCallback\":\"recorded\"}");
        // The newest dialog Robolectric saw shown, which is the one goRecord just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordingIsTakenReplayedDiscardedTakenAgainAndSavedWithItsLength() throws Exception {
        Page page = new Page();
        Dialog dialog = record(page);
        // nothing recorded yet: save does nothing
        tap(dialog, R.id.btn_save);
        assertTrue(dialog.isShowing());
        tap(dialog, R.id.image_record);
        // 1.3 s of recording shows on the clock as whole seconds: "00'01''".
        Session.settle(1300);
        tap(dialog, R.id.image_record);
        assertEquals("00'01''", clock(dialog));
        // After the first take, two more taps on the record button and a tap on the time area
        // bring the note back to the start prompt, ready for a new take.
        tap(dialog, R.id.image_record);
        tap(dialog, R.id.image_record);
        tap(dialog, R.id.layout_time);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_start),
                ((TextView) dialog.findViewById(R.id.tv_note)).getText().toString());
        tap(dialog, R.id.image_record);
        // 2.3 s gives "00'02''", and the saved answer reports recordTime 2.
        Session.settle(2300);
        tap(dialog, R.id.image_record);
        assertEquals("00'02''", clock(dialog));
        tap(dialog, R.id.btn_save);
        assertFalse(dialog.isShowing());
        // Waiting for "recordPath" keeps the wait from ending on a callback without the saved
        // file.
        JSONObject answer = new JSONObject(page.callback("recorded", "recordPath"));
        assertEquals(2, answer.getInt("recordTime"));
        assertTrue(answer.getString("recordName").endsWith(".amr"));
    }

    @Test
    public void closingWhileRecordingStopsTheClockAndTellsThePage() throws Exception {
        Page page = new Page();
        Dialog dialog = record(page);
        tap(dialog, R.id.image_record);
        Session.settle(1300);
        // Closed 1.3 s into recording; the clock is read at once and again 1.3 s later, and the
        // two readings must match.
        tap(dialog, R.id.layout_btn_close);
        String stopped = clock(dialog);
        Session.settle(1300);
        assertEquals(stopped, clock(dialog));
        // The page is told the recording was cancelled.
        assertEquals("cancel", new JSONObject(page.callback("recorded", "status")).getString("status"));
    }

    @Test
    public void openRecordPlaysAFileShowingItsLengthAndAnswersNoOtherCaller() throws Exception {
        Page page = new Page();
        record(page).dismiss();
        RecordingFunc recording = page.bridge("recordingfunc");
        File memo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "memo.amr");
        // 64 zero bytes are enough because the media info comes from ShadowMediaPlayer, not from
        // the file's content.
        Files.write(memo.toPath(), new byte[64]);
        // 125400 ms is 125.4 s, two minutes and five seconds, so the clock reads "02'05''".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125400, 0));
        recording.openRecord("{\"recordPath\":\"" + memo + "\"}");
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals("02'05''", clock(player));
        tap(player, R.id.image_record);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stop),
                ((TextView) player.findViewById(R.id.tv_note)).getText().toString());
        // played to its end, the player is released
        android.media.MediaPlayer played = ReflectionHelpers.getField(player, "mMediaPlayer");
        // 126 s runs past the 125.4 s length, so playback completes and the player reaches END.
        ShadowLooper.idleMainLooper(126, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        tap(player, R.id.layout_btn_close);
        Session.settle(200);
        // String.valueOf turns a null last URL into "null", so the check also holds when no URL
        // was ever loaded.
        assertFalse(String.valueOf(shadowOf(page.web).getLastLoadedUrl()).contains("recorded"));
    }
}
