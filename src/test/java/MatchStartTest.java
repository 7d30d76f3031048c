/*
 * Drives whole menu flows on a freshly started game: choose picks a main-menu entry by setting the
 * selection and pressing fire, and awaitMatch polls until the match loop (phase 23) runs. Each
 * test restarts the game and checks where each flow leads and what it leaves in the record store.
 * Record flag 3 marks a saved match and flag 4 saved tournament progress, as the assertion
 * messages state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MatchStartTest {

	/**
	 * Scroll and row are zeroed, so selectedItem alone decides the entry.
	 */
	static void choose(int entry) {
		Phone.set("selectedItem", entry);
		Phone.set("scrollOffset", 0);
		Phone.set("menuRow", 0);
		Phone.press(Phone.FIRE);
	}

	/** Waits through the loading screen (5 s at least) until the match's own loop runs. */
	static void awaitMatch() {
		// Up to 200 polls of 50 ms, about 10 s, which covers the 5 s minimum; each poll also
		// advances one frame.
		for (int i = 0; i < 200 && Phone.i("phase") != 23; i++) {
			Phone.sleep(50);
			Phone.frames(1);
		}
		assertEquals("the match runs", 23, Phone.i("phase"));
	}

	static boolean flag(int record) {
		return (Boolean) Phone.call("isRecordFlagSet", record);
	}

	@Test
	public void quickMatchPlaysTwoRandomTeamsAndSavesNothing() {
		Phone.start();
		Phone.toMainMenu();
		choose(0);
		assertEquals(19, Phone.i("phase"));
		byte[] teams = (byte[]) Phone.get("selectedTeams");
		assertNotEquals(teams[0], teams[1]);
		awaitMatch();
		String[] names = (String[]) Phone.get("teamNames");
		assertEquals(Phone.call("loadString", 2129, (int) teams[0]), names[0]);
		assertEquals(Phone.call("loadString", 2129, (int) teams[1]), names[1]);
		assertTrue("the player's side bats first", Phone.b("playerBatting"));
		// A quick match saves neither a match nor tournament progress.
		Phone.call("saveGameState");
		assertFalse(flag(3));
		assertFalse(flag(4));
	}

	@Test
	public void exhibitionSelectsTeamsAndUniformsThenShowsThePitchers() {
		Phone.start();
		Phone.toMainMenu();
		choose(1);
		assertTrue("team select", Phone.until(5, () -> Phone.i("phase") == 17));
		// Right then fire picks a team for the first side and moves on to the second; left then
		// the right soft key goes back to the first; two fires confirm both sides.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("on to the other side", 1, Phone.i("selectedItem"));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("back returns to the first side", 0, Phone.i("selectedItem"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		byte[] teams = (byte[]) Phone.get("selectedTeams");
		assertEquals(5, teams[0]);
		assertEquals(23, teams[1]);
		assertEquals("uniform select", 75, Phone.i("phase"));
		byte[] styles = ((byte[]) Phone.get("teamStyles")).clone();
		Phone.press(Phone.RIGHT);
		// The two styles' parities combine into one of four uniform pairs, and pressing right must
		// change that pair.
		assertNotEquals(styles[0] % 2 + styles[1] % 2 * 2, ((byte[]) Phone.get("teamStyles"))[0] % 2 + ((byte[]) Phone.get("teamStyles"))[1] % 2 * 2);
		Phone.press(Phone.FIRE);
		assertTrue("the match-up of both pitchers", Phone.until(5, () -> Phone.i("phase") == 72));
		String[] players = (String[]) Phone.get("playerNames");
		assertEquals(18, players.length);
		Phone.press(Phone.FIRE);
		awaitMatch();
		assertEquals(Phone.call("loadString", 2129, 5), ((String[]) Phone.get("teamNames"))[0]);

		// Pause, then go down the menu to leave the match for the main menu (screen 2).
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("the pause menu", Phone.until(5, () -> Phone.i("state") == 28));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue("leaving for the main menu saves the match", flag(3));
		assertEquals(2, Phone.i("screen"));
	}

	@Test
	public void tournamentDrawsFiveOpponentsAndGoesOnAfterAWin() {
		Phone.start();
		Phone.toMainMenu();
		choose(2);
		assertTrue(Phone.until(5, () -> Phone.i("phase") == 17));
		Phone.press(Phone.FIRE);
		byte[] rounds = (byte[]) Phone.get("opponents");
		Set<Byte> opponents = new HashSet<>();
		// A set, so duplicate opponents would show as fewer than five.
		for (byte team : rounds) {
			opponents.add(team);
		}
		assertEquals(5, opponents.size());
		assertFalse(opponents.contains(((byte[]) Phone.get("selectedTeams"))[0]));
		assertTrue(Phone.until(5, () -> Phone.i("phase") == 72));
		Phone.press(Phone.FIRE);
		awaitMatch();

		byte[] scores = (byte[]) Phone.get("teamScores");
		// Giving the player's side three runs makes the match a win, so endMatch moves on to round
		// 1 against the second drawn opponent.
		scores[0] = 3;
		Phone.call("endMatch");
		assertEquals("the next round", 1, Phone.i("tournamentRound"));
		assertEquals(rounds[1], ((byte[]) Phone.get("selectedTeams"))[1]);
		assertTrue("the won round is saved", flag(4));
		assertTrue(Phone.until(5, () -> Phone.i("phase") == 72));
		Phone.press(Phone.FIRE);
		awaitMatch();

		scores = (byte[]) Phone.get("teamScores");
		// A run for the other side in this new match makes it a loss, which ends the tournament.
		scores[1] = 1;
		Phone.call("endMatch");
		assertFalse("a loss clears the save", flag(4));
		assertEquals("and returns to the main menu", 2, Phone.i("screen"));
	}

	@Test
	public void continueRestoresTheSavedMatch() {
		Phone.start();
		Phone.toMainMenu();
		choose(1);
		Phone.until(5, () -> Phone.i("phase") == 17);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.until(5, () -> Phone.i("phase") == 72);
		Phone.press(Phone.FIRE);
		awaitMatch();
		// Distinct values for the count, score and batting order, so a restored match can be told
		// apart from a new one.
		Phone.set("inning", 4);
		Phone.set("outs", 2);
		Phone.set("strikes", 1);
		Phone.set("balls", 3);
		((byte[]) Phone.get("teamScores"))[1] = 2;
		((byte[]) Phone.get("orderPosition"))[0] = 6;
		Phone.call("saveGameState");
		assertTrue(flag(3));
		// Drops the running match and returns to the main menu before choosing again.
		Phone.call("releaseMatch");
		Phone.call("setState", 2, 1);
		Phone.frames(2);

		choose(1);
		assertTrue("CONTINUE / NEW GAME", Phone.until(5, () -> Phone.i("phase") == 8));
		// NEW GAME over a save asks for confirmation (phase 13); fire there goes back to the
		// choice with the save still in place, and CONTINUE then loads it (phase 20).
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("a new game over a save asks first", 13, Phone.i("phase"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(5, () -> Phone.i("phase") == 8));
		Phone.press(Phone.FIRE);
		assertEquals(20, Phone.i("phase"));
		awaitMatch();
		assertEquals(4, Phone.i("inning"));
		assertEquals(2, Phone.i("outs"));
		assertEquals(1, Phone.i("strikes"));
		assertEquals(3, Phone.i("balls"));
		assertEquals(2, ((byte[]) Phone.get("teamScores"))[1]);
		assertEquals(6, ((byte[]) Phone.get("orderPosition"))[0]);
	}
}
