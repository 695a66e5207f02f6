package com.valsaza.webrtc.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.audio.AudioProcessingOptions;
import org.webrtc.audio.JavaAudioDeviceModule;

/** The taps as the engine's audio device module calls them: mic, remote and the buffer hook. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordTapTest {
    @Test
    public void micAndRemoteSamplesReachTheirOwnSinks() {
        LocalRecordTap tap = LocalRecordTap.instance;
        JavaAudioDeviceModule adm =
                new JavaAudioDeviceModule(tap.micCallback, tap.remoteCallback, ScreenAudioCapture.instance);
        List<String> got = new ArrayList<>();
        tap.setSinks(s -> got.add("mic " + s.getData()[0]), s -> got.add("remote " + s.getData()[0]));
        adm.prewarmRecording(new AudioProcessingOptions());
        ByteBuffer pcm = ByteBuffer.wrap(new byte[] {7, 0, 9, 0});
        // Screen audio is not capturing: the buffer passes unmixed and keeps its timestamp.
        assertEquals(1234L, adm.deliverRecordedData(pcm, 1, 48000, 4, 1234L));
        adm.deliverPlayedData(ByteBuffer.wrap(new byte[] {5, 0}), 1, 48000, 2);
        tap.setSinks(null, null);
        adm.deliverRecordedData(pcm, 1, 48000, 4, 0L);
        assertEquals(List.of("mic 7", "remote 5"), got);
        assertArrayEquals(new byte[] {7, 0, 9, 0}, pcm.array());
    }
}
