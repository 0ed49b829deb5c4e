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
		for (int i = 0; i < size; i++) items.add(new AudioItem(AudioItem.Type.ASSET, "t" + i + ".wav", "Track " + i, null));
		return new Playlist("p", "Tracks", items);
	}

	@Test
	public void shuffleReordersAndBothStepsFollowTheNewOrder() {
		Playlist p = playlist(20);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> played = new ArrayList<>();
		played.add(p.getCurrentIndex());
		for (int i = 1; i < 20; i++) played.add(p.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(20, new HashSet<>(played).size());
		List<Integer> inListOrder = new ArrayList<>();
		for (int i = 0; i < 20; i++) inListOrder.add(i);
		assertNotEquals(inListOrder, played);
		for (int i = 18; i >= 0; i--) assertEquals(played.get(i).intValue(), p.previous());
	}

	@Test
	public void advanceAtTheEndFollowsTheRepeatMode() {
		Playlist p = playlist(3);
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertEquals(-1, p.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, p.advance(Playlist.AdvanceMode.AUTOMATIC));
		// a user's skip leaves the repeated track
		assertEquals(0, p.advance(Playlist.AdvanceMode.MANUAL));
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, p.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.previous());
	}
}
