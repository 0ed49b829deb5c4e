/*
 * Builds playlists of plain asset tracks and checks the play order that advance and previous
 * produce under shuffle and each repeat mode.
 */
package com.mivorio.dev442089.app465876;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The play order: shuffling and the steps of advance/previous by the repeat mode.
 */
public class PlaylistTest {

	private static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<>();
		// Track i has uri "ti.wav" and title "Track i", so indices and names line up.
		for (int i = 0; i < size; i++) items.add(new AudioItem(AudioItem.Type.ASSET, "t" + i + ".wav", "Track " + i, null));
		return new Playlist("p", "Tracks", items);
	}

	@Test
	public void shuffleReordersAndBothStepsFollowTheNewOrder() {
		Playlist playlist = playlist(20);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> played = new ArrayList<>();
		played.add(playlist.getCurrentIndex());
		for (int i = 1; i < 20; i++) played.add(playlist.advance(Playlist.AdvanceMode.MANUAL));
		// Twenty distinct indices from the start plus 19 advances means the shuffled order visits
		// every track once.
		assertEquals(20, new HashSet<>(played).size());
		List<Integer> inListOrder = new ArrayList<>();
		for (int i = 0; i < 20; i++) inListOrder.add(i);
		assertNotEquals(inListOrder, played);
		// previous walks back through the played order: from position 19 it returns positions 18
		// down to 0.
		for (int i = 18; i >= 0; i--) assertEquals(played.get(i).intValue(), playlist.previous());
	}

	@Test
	public void advanceAtTheEndFollowsTheRepeatMode() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat off at the last of three tracks, advance returns -1 and the current index
		// stays 2.
		assertEquals(-1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		// a user's skip leaves the repeated track
		assertEquals(0, playlist.advance(Playlist.AdvanceMode.MANUAL));
		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
		assertEquals(0, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.previous());
	}
}
