/*
 * Robolectric tests drive MainActivity the way a player would and check the taxi, wait, takeoff
 * and scoring cycle, valve scoring, averages, ranks, lifecycle handling and ads. Each test gets a
 * fresh activity from start(). The helpers map control-panel bitmap points to touches, advance the
 * paused main looper's clock so posted timers run, and end clips by calling the completion
 * listener directly. Panel text is read by clearing the canvas history, redrawing, and collecting
 * the drawn text. Tests also set activity fields directly, such as mv_actual, lcSteam and
 * launch_count, to reach specific cases.
 */
package com.ralnevex.f18ct;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tests can drive pause, resume, stop and destroy on the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void start() {
        // Must run before setup() so the media info provider is in place before the activity
        // creates its players.
        Launcher.playableMedia();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that
        // window, so the activity's delayed steps fire at their scheduled times.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Touches the control panel at a point of its 1080x712 bitmap. */
    void touch(int action, float x, float y) {
        float[] p = {x, y};
        // Maps the bitmap point through the ImageView's image matrix into view coordinates, so the
        // touch lands on the same drawn control however the bitmap is scaled.
        a.ivControl.getImageMatrix().mapPoints(p);
        a.ivControl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void pressButton() {
        // The button at bitmap point (800, 280) fires, moves to the next round, rewinds the clip
        // or restarts, depending on the mode.
        press(800, 280);
    }

    void setValve(float percent) {
        // The valve track starts at x=322 with 6.79 px per percent, so 100% ends at 1001. For 70%,
        // the touch goes to 322 + 475.3 + 1 = 798.3. The extra pixel keeps the touch from landing
        // just short of the wanted percent.
        press(322 + percent * 6.79f + 1, 547);
    }

    VideoView playing() {
        // Falls back to vv2 whenever vv1 is not playing.
        return a.vv1.isPlaying() ? a.vv1 : a.vv2;
    }

    void finishClip(VideoView vv) {
        // Passes null as the player, so the activity's completion listener must not use its
        // argument.
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
    }

    /** Waits, sets the valve to the required setting, fires and lets the result play out. */
    void launch(long waitMs) {
        idle(waitMs);
        setValve(a.mv_actual);
        // The valve is set to exactly the required setting, so the launch succeeds with a full
        // score.
        pressButton();
        finishClip(playing());
        // 2500 ms covers the whole result build-up: the report at 500 ms, the averages at 1500 ms
        // and the rank bar at 2500 ms.
        idle(2500);
    }

    static ShadowLegacyCanvas shadow(Canvas canvas) {
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

    static List<String> texts(Canvas canvas) {
        List<String> texts = new ArrayList<>();
        // Collects every drawn text event in order, so the assertions can compare exact sequences.
        for (int i = 0; i < shadow(canvas).getTextHistoryCount(); i++) texts.add(shadow(canvas).getDrawnTextEvent(i).text);
        return texts;
    }

    List<String> panel() {
        // Clearing the history first means only text from this redraw is returned.
        shadow(a.canvasControl).resetCanvasHistory();
        a.updateControl();
        return texts(a.canvasControl);
    }

    static String uri(int id) {
        return "android.resource://com.ralnevex.f18ct/" + id;
    }

    boolean played(int id) {
        return shadowOf(a.sp).wasResourcePlayed(id);
    }

    @Test
    public void startShowsPanelAndPlaysTaxiClipMusicAndAds() {
        assertFalse(a.getActionBar().isShowing());
        List<String> panel = panel();
        // Initial panel: rank 1 of 8, zero launches, valve at 80% and the WAIT state.
        assertTrue(panel.toString(), panel.containsAll(List.of("R:1/8", "L:0", "80%", "WAIT")));
        assertTrue(texts(a.canvasHUD).isEmpty());
        assertEquals(uri(R.raw.m_taxi_00), shadowOf(a.vv1).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(a.vv1).getCurrentVideoState());
        assertEquals(uri(R.raw.m_wait_in), shadowOf(a.vv2).getVideoURIString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mpBackground).getState());
        assertEquals(1, a.av1.loads);
        assertTrue(a.inters.isLoaded());
    }

    @Test
    public void conditionsAppearAfterFourSecondsAndSteamDrifts() {
        idle(3900);
        // The conditions are not ready at 3.9 s, but the ready sound has played by 5 s.
        assertFalse(a.ready_flag);
        idle(1100);
        assertTrue(played(R.raw.audio_ready));
        List<String> panel = panel();
        assertTrue(panel.toString(), panel.containsAll(List.of("F/A-18B", "FIRE", "1 s")));
        assertTrue(panel.stream().anyMatch(t -> t.endsWith(" knots")));
        assertEquals(1.1f, a.timeToDecide, 0.01f);
        a.lcSteam = 450;
        idle(250);
        // After 250 ms the steam value stays within 1 of 450. Recalculating the solution gives the
        // same mv_actual, so the required setting already matches the steam it was set from.
        assertEquals(450, a.lcSteam, 1);
        float solution = a.mv_actual;
        a.calcSolution();
        assertEquals(a.mv_actual, solution, 0);
    }

    @Test
    public void valveSetsSettingScoreAndClipBandAndIsClamped() {
        idle(4000);
        a.mv_actual = 65;
        setValve(70);
        assertEquals(70, a.main_valve);
        assertTrue(panel().contains("70%"));
        // With 65% required, a 70% valve scores 9.5 and a 40% valve scores 7.5. Both fit a loss of
        // 0.1 per percent off: 10 − 0.5 and 10 − 2.5.
        assertEquals(9.5f, a.score, 0.01f);
        assertEquals(12, a.movie_idx);
        // A move at y=600, off the valve row, still sets the valve.
        touch(MotionEvent.ACTION_MOVE, 322 + 40 * 6.79f + 1, 600);
        assertEquals(40, a.main_valve);
        assertEquals(7.5f, a.score, 0.01f);
        // Touches left or right of the track clamp to 1% at x=322 and to 100% at x=1001.
        press(260, 547);
        assertEquals(1, a.main_valve);
        assertEquals(322f, a.valve_pos, 0);
        press(1070, 547);
        assertEquals(100, a.main_valve);
        assertEquals(1001f, a.valve_pos, 0);
    }

    @Test
    public void fireLaunchesTakeoffClipAndPressRestartsIt() {
        // Pressing fire before the conditions are ready changes neither the mode nor the launch
        // count.
        pressButton();
        assertEquals(0, a.launch_count);
        assertEquals(MainActivity.MODE_TAXI, a.mode);
        idle(4000);
        setValve(50);
        pressButton();
        assertEquals(1, a.launch_count);
        assertEquals(MainActivity.MODE_TAKEOFF, a.mode);
        assertTrue(panel().contains("FIRING"));
        // The music is silenced during takeoff and returns to 0.3 volume on scoring.
        assertEquals(0f, shadowOf(a.mpBackground).getLeftVolume(), 0);
        assertEquals(uri(R.raw.m_t0a + a.movie_idx), shadowOf(a.vv1).getVideoURIString());
        assertTrue(a.vv1.isPlaying());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.vv1.getLayoutParams().width);
        // A press during takeoff rewinds the clip to 0 and does not count as a second launch.
        a.vv1.seekTo(700);
        pressButton();
        assertEquals(0, a.vv1.getCurrentPosition());
        assertEquals(1, a.launch_count);
    }

    @Test
    public void resultShowsReportAveragesAndRanksThenNext() {
        idle(5000);
        a.mv_actual = 60;
        setValve(50);
        pressButton();
        finishClip(a.vv1);
        assertEquals(MainActivity.MODE_SCORING, a.mode);
        assertEquals(0.3f, shadowOf(a.mpBackground).getLeftVolume(), 0);
        idle(500);
        // A 50% valve against 60% required shows as 10% under power and 9.0/10.
        assertEquals(List.of("1", "Report:", "10.0% Under power", "9.0/10", "1.1s"), texts(a.canvasHUD));
        shadow(a.canvasHUD).resetCanvasHistory();
        idle(1000);
        assertEquals(List.of("1", "9.0", "1.1s"), texts(a.canvasHUD));
        assertTrue(played(R.raw.audio_result));
        idle(1000);
        assertEquals(220f, shadow(a.canvasHUD).getLastDrawnRect().top, 0.01f);
        assertTrue(played(R.raw.audio_result3));
        assertTrue(panel().contains("NEXT"));
    }

    @Test
    public void nextKeepsTheRunAndFailureStartsAgain() {
        launch(5000);
        pressButton();
        assertEquals(MainActivity.MODE_TAXI, a.mode);
        assertEquals(1, a.launch_count);
        assertTrue(a.vv1.isPlaying());
        idle(2500);
        assertTrue(a.ready_flag);
        shadow(a.canvasHUD).resetCanvasHistory();
        // Sets the valve 50 points from the requirement, which is far enough to fail.
        setValve(a.mv_actual > 50 ? a.mv_actual - 50 : a.mv_actual + 50);
        pressButton();
        finishClip(playing());
        idle(2500);
        assertTrue(texts(a.canvasHUD).contains("FAILURE"));
        assertTrue(panel().contains("GAME OVER"));
        pressButton();
        // The restart after game over clears the launch count and the rank.
        assertEquals(0, a.launch_count);
        assertTrue(panel().containsAll(List.of("R:1/8", "L:0")));
    }

    @Test
    public void waitClipsPlayOnInTurn() {
        finishClip(a.vv1);
        assertEquals(MainActivity.MODE_WAIT, a.mode);
        assertTrue(a.vv2.isPlaying());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.vv2.getLayoutParams().width);
        // The idle view shrinks to width 1 while it holds the next wait clip, which takes the
        // offsets 0, 1, 2 and then 0 again in turn.
        assertEquals(1, a.vv1.getLayoutParams().width);
        assertEquals(uri(R.raw.m_wait_in + 1), shadowOf(a.vv1).getVideoURIString());
        finishClip(a.vv2);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.vv1.getLayoutParams().width);
        assertEquals(uri(R.raw.m_wait_in + 2), shadowOf(a.vv2).getVideoURIString());
        finishClip(a.vv1);
        assertEquals(uri(R.raw.m_wait_in), shadowOf(a.vv1).getVideoURIString());
    }

    @Test
    public void pauseStopsMusicAndTimersAndResumeRestartsThem() {
        idle(1000);
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(a.mpBackground).getState());
        // Ten seconds paused do not bring readiness, so the timers are stopped while paused.
        idle(10000);
        assertFalse(a.ready_flag);
        // vv1 is paused by hand so the check below shows that resume restarts it.
        a.vv1.pause();
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mpBackground).getState());
        assertTrue(a.vv1.isPlaying());
        idle(5000);
        assertTrue(a.ready_flag);
        assertEquals(1.0f, a.timeToDecide, 0.05f);
        // a pause while the result builds up
        setValve(a.mv_actual);
        pressButton();
        finishClip(playing());
        idle(1000);
        // A pause and resume in the middle of the result build-up must still end at NEXT.
        controller.pause().resume();
        idle(2500);
        assertTrue(panel().contains("NEXT"));
    }

    @Test
    public void interstitialShowsAfterSomeResultsAndTheNextOneLoads() {
        // Plays up to 200 rounds until the interstitial has shown, since it shows only after some
        // results.
        for (int round = 0; round < 200 && a.inters.shows == 0; round++) {
            launch(4000);
            pressButton();
        }
        assertTrue(a.inters.shows > 0);
        // There is one load at start and one after each close. Here show() closes at once, so
        // loads run one ahead of shows.
        assertEquals(a.inters.shows + 1, a.inters.loads);
        assertTrue(a.inters.isLoaded());
    }

    @Test
    public void destroyStopsVideosAndReleasesMusic() {
        VideoView vv1 = a.vv1, vv2 = a.vv2;
        MediaPlayer music = a.mpBackground;
        // The controller needs this order: pause, stop, destroy.
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(vv1).getCurrentVideoState());
        assertEquals(ShadowVideoView.STOP, shadowOf(vv2).getCurrentVideoState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void requiredSettingRisesAsSteamFalls() {
        a.lcFuel = 10000;
        a.lcWeapons = 5000;
        a.lcWindSpeed = 10;
        a.lcSteam = 400;
        a.calcSolution();
        // The required setting for these fuel, weapons, wind and steam values.
        assertEquals(81.28f, a.mv_actual, 0.01f);
    }

    @Test
    public void powerBandsPickClipAndFailure() {
        // required setting, valve, takeoff clip, failure
        int[][] bands = {{90, 10, 0, 1}, {50, 1, 1, 1}, {50, 47, 10, 0}, {50, 97, 20, 1}, {10, 100, 23, 1}};
        // Each row is: required setting, valve, expected takeoff clip index, and whether it fails.
        for (int[] band : bands) {
            a.mv_actual = band[0];
            a.main_valve = band[1];
            a.setResult();
            assertEquals(band[2], a.movie_idx);
            assertEquals(band[3] == 1, a.fail_flag);
        }
    }

    @Test
    public void averagesRunOverAllLaunches() {
        a.launch_count = 1;
        a.score = 8;
        a.timeToDecide = 2;
        a.setScore();
        a.launch_count = 2;
        a.score = 6;
        a.timeToDecide = 4;
        a.setScore();
        // Each average is taken over all launches: (8 + 6) / 2 = 7 and (2 + 4) / 2 = 3.
        assertEquals(7f, a.avgScore, 0.001f);
        assertEquals(3f, a.avgTimeToDecide, 0.001f);
    }

    @Test
    public void promotionNeedsQuickDecisions() {
        // Waiting an extra 21 s before each launch makes the decisions slow, so the checkpoint
        // gives no promotion and the rank bar draws 31.7143 px lower.
        launch(4000 + 21000);
        pressButton();
        launch(2500 + 21000);
        assertEquals(0, a.curRank);
        assertTrue(played(R.raw.audio_result3final));
        assertTrue(texts(a.canvasHUD).contains("NO PROMOTION"));
        assertEquals(220f + 31.7143f, shadow(a.canvasHUD).getLastDrawnRect().top, 0.01f);
        assertTrue(panel().contains("GAME OVER"));
        pressButton();
        // The same two launches made about 1 s after the ready point earn the promotion to rank 2.
        launch(2500 + 1000);
        pressButton();
        launch(2500 + 1000);
        assertEquals(1, a.curRank);
        assertTrue(texts(a.canvasHUD).contains("PROMOTION"));
        assertTrue(panel().containsAll(List.of("R:2/8", "NEXT")));
    }

    @Test
    public void passingTheLastCheckpointWins() {
        // Starts at rank 6 with 41 perfect launches, so the next perfect launch passes the final
        // checkpoint.
        a.curRank = 6;
        a.launch_count = 41;
        a.scoreSum = 41 * 10;
        launch(5000);
        assertEquals(7, a.curRank);
        assertTrue(texts(a.canvasHUD).contains("WIN !!!!!!"));
        assertTrue(played(R.raw.audio_resultwin));
        assertTrue(panel().contains("GAME OVER"));
    }

    @Test
    public void eachResultLoadsTheNextTaxiAndWaitClips() {
        for (int i = 1; i <= 6; i++) {
            a.postTakeoff();
            // The taxi clips cycle through 5 entries and the wait clips through 3, advancing once
            // per result.
            assertEquals(uri(R.raw.m_taxi_00 + i % 5), shadowOf(a.vv1).getVideoURIString());
            assertEquals(uri(R.raw.m_wait_in + i % 3), shadowOf(a.vv2).getVideoURIString());
        }
    }
}
