/*
 * Checks Playlist on its own, without a screen. The tests cover how advance and previous move the
 * current index under the repeat and shuffle modes, and how PlaylistExpander turns M3U and PLS
 * entries into tracks. They also check that PlaylistLoader saves and loads a list unchanged, and
 * that TrackMetadata.parse accepts only a statistics line. Most tests start from the same
 * three-asset list built by three().
 */
package com.calletor.kenangan1001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calletor.kenangan1001.Playlist.AdvanceReason;
import com.calletor.kenangan1001.Playlist.RepeatMode;
import com.calletor.kenangan1001.Playlist.ShuffleMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the player and the playlist manager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist three() {
		// The four arrays run in parallel by track: URIs, titles, an all-empty third field and
		// types, giving three asset tracks titled A, B and C.
		return new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(new String[] { "a.wav", "b.wav", "c.wav" },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" }).build();
	}

	@Test
	public void theEndOfTheListFollowsTheRepeatMode() {
		Playlist list = three();
		// With repeat off, a track ending on the last index gives -1, meaning no current track,
		// while a manual advance wraps to 0.
		list.setCurrentIndex(2);
		list.advance(AdvanceReason.TRACK_ENDED);
		assertEquals(-1, list.getCurrentIndex()); // off: the list ends
		list.setCurrentIndex(2);
		list.advance(AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex()); // next by hand starts again
		// ONE_TRACK keeps the index when a track ends, but a manual advance still moves on, from 0
		// to 1.
		list.repeatMode = RepeatMode.ONE_TRACK;
		list.advance(AdvanceReason.TRACK_ENDED);
		assertEquals(0, list.getCurrentIndex());
		list.advance(AdvanceReason.MANUAL);
		assertEquals(1, list.getCurrentIndex());
		// ALL_TRACKS wraps the end back to 0, and previous from 0 wraps back to 2.
		list.repeatMode = RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		list.advance(AdvanceReason.TRACK_ENDED);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shuffledPlayVisitsEachTrackOnce() {
		Playlist list = three();
		// After shuffling, index 0 need not start the order, so previous is called until the index
		// stops moving.
		list.shuffleMode = ShuffleMode.SHUFFLE;
		list.shuffle();
		list.setCurrentIndex(0);
		while (true) { // back to the first track of the order
			int before = list.getCurrentIndex();
			list.previous();
			if (list.getCurrentIndex() == before)
				break;
		}
		// Three track ends from the start of the order visit three distinct indices and then reach
		// -1, since repeat is off.
		Set<Integer> heard = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			heard.add(list.getCurrentIndex());
			list.advance(AdvanceReason.TRACK_ENDED);
		}
		assertEquals(3, heard.size());
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void aRemotePlaylistIsExpandedWithItsTitlesAndAnUnreachableOneLeftOut() throws Exception {
		// The entry at localhost:1 cannot be reached and adds nothing; the other entries give five
		// tracks in all, with the asset last.
		Playlist list = new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(
				new String[] { TestServer.url("list.m3u"), "http://localhost:1/list.pls", TestServer.url("list.pls"), "a.wav" },
				new String[] { "List", "Gone", "Other list", "A" }, new String[] { "", "", "", "" },
				new String[] { "playlist", "playlist", "playlist", "asset" }).build();
		assertEquals(5, list.size());
		assertEquals("http://localhost:8077/remote.wav", list.getUri(0));
		assertEquals("Remote tone", list.getItem(0).title);
		assertEquals("http://localhost:8077/episode1.wav", list.getUri(1));
		assertEquals("First episode", list.getItem(1).title);
		assertEquals(AudioItem.Type.REMOTE, list.getItem(1).type);
		// A PLS list titles its tracks by number; a track with no title keeps the entry's.
		assertEquals("http://localhost:8077/episode2.wav", list.getUri(2));
		assertEquals("Second episode", list.getItem(2).title);
		assertEquals("http://localhost:8077/remote.wav", list.getUri(3));
		assertEquals("Other list", list.getItem(3).title);
		assertEquals("a.wav", list.getUri(4));
	}

	@Test
	public void aSavedPlaylistLoadsBackTheSame() throws Exception {
		Playlist list = three();
		list.repeatMode = RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(1);
		// The list is saved to test.json in the app's files, and a fresh loader reads it back; the
		// id, repeat mode, current index, URIs and folder all survive.
		new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "test.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(RuntimeEnvironment.getApplication(), "test.json");
		Playlist loaded = loader.toPlaylist(RuntimeEnvironment.getApplication());
		assertEquals(list.id, loaded.id);
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("c.wav", loaded.getUri(2));
		assertEquals("Test", loaded.folder);
	}

	@Test
	public void onlyTheStatisticsLineIsStatistics() {
		// The song title is everything after the sixth comma, so "1,1,2,3,4,128,Song, with a
		// comma" yields "Song, with a comma".
		assertEquals("Song, with a comma", TrackMetadata.parse("1,1,2,3,4,128,Song, with a comma").getSongTitle());
		// An HTML page, and a line whose fields are not numbers, both give null.
		assertNull(TrackMetadata.parse("<html>Not found</html>"));
		assertNull(TrackMetadata.parse("a,b,c,d,e,f,g"));
	}
}
