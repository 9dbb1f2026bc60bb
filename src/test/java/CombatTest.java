/*
 * Plays combat training (state 10) and checks turtle choice, the delay before the first enemy,
 * side and jump attacks, blocking, the super move, a cleared level and running out of energy.
 * arena() writes Game's static arrays directly: no more spawns, playerState[8] set high, and a
 * state row and flags for each listed enemy. A test therefore starts with exactly the enemies it
 * names. Enemy x is in 1/16 px, and hit points sit in slot 5 of the row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Combat training, played from the main menu. */
public class CombatTest {
	/** Play with no more spawns, the player safe from blows, and one enemy per row given. */
	private static void arena(int turtle, int[]... enemies) {
		GameDriver.play(10, turtle);
		Game.enemiesToSpawn = 0;
		Game.playerState[8] = 100000;
		for (int i = 0; i < 3; i++) {
			Game.bonusActive[i] = -1;
		}
		Game.enemyCount = enemies.length;
		for (int i = 0; i < enemies.length; i++) {
			enemy(i, enemies[i][0], enemies[i][1], enemies[i][2]);
		}
	}

	/** An enemy at x (1/16 px) in lane y with the hit points, standing still facing the player. */
	private static void enemy(int slot, int x, int lane, int hitPoints) {
		Game.enemyState[slot] = new int[] { x, lane, 0, 0, 0, hitPoints, lane == 38 ? 1000000 : 0 };
		// screenWidth << 3 is half the screen width in 1/16 px, so flag 0 marks an enemy left of
		// centre: on a 176 px screen, LEFT at 768 is under 1408 and RIGHT at 2048 is not.
		Game.enemyFlags[slot] = new boolean[] { x < (LibGame.screenWidth << 3), false, false, false, lane == 127, false, false };
	}

	/** Where enemies stop, 40 px right and left of the turtle (the layout is 176 px wide). */
	private static final int RIGHT = (176 << 3) + 640, LEFT = (176 << 3) - 640;

	private static void idle() {
		GameDriver.waitFor("the player idle", () -> Game.playerState[3] == 0);
	}

	@Test
	public void turtleIsPickedAndEnemiesComeAfterSevenSeconds() {
		GameDriver.toMainMenu();
		GameDriver.menu('5');
		GameDriver.waitState(1);
		GameDriver.menu('5');
		GameDriver.waitState(42);
		GameDriver.menu('5');
		GameDriver.waitState(12);
		// The turtle picker wraps: '4' from 0 gives 3, and two '6' presses go on through 0 to 1.
		GameDriver.menu('4');
		assertEquals(3, Game.selected);
		GameDriver.menu('6', '6');
		assertEquals(1, Game.selected);
		GameDriver.menu('5');
		GameDriver.waitState(10);
		assertEquals(1, Game.turtleIndex);
		assertEquals(60, Game.playerState[5]);
		int[] elapsedAtFirst = { -1 };
		// Records Game.elapsed when slot 0 first holds hit points above -1; the assertion below
		// needs at least 6999 ms.
		GameDriver.waitFor("the first enemy", () -> {
			int elapsed = Game.elapsed;
			boolean any = Game.enemyCount > 0 && Game.enemyState[0][5] > -1;
			if (any) {
				elapsedAtFirst[0] = elapsed;
			}
			return any;
		});
		assertTrue(elapsedAtFirst[0] >= 6999);
	}

	@Test
	public void sideAttacksTakeHitPointsAndCombosScoreMore() {
		arena(0, new int[] { RIGHT, 127, 2 }, new int[] { LEFT, 127, 1 });
		int score = Game.score;
		GameDriver.press('6');
		GameDriver.waitFor("the first blow", () -> Game.enemyState[0][5] == 1);
		assertEquals(score, Game.score);
		GameDriver.waitFor("the enemy back on guard", () -> Game.enemyState[0][3] == 0);
		idle();
		GameDriver.press('6');
		GameDriver.waitFor("the kill", () -> Game.enemyState[0][5] == 0);
		// A kill scores 5, and the next kill straight after scores 10.
		assertEquals(score + 5, Game.score);
		idle();
		GameDriver.press('4');
		GameDriver.waitFor("the second kill", () -> Game.enemyState[1][5] == 0);
		assertEquals(score + 5 + 10, Game.score);
		GameDriver.waitFor("both gone", () -> Game.enemiesLeft == 9);
	}

	@Test
	public void theJumpAttackHitsTheCentreLane() {
		arena(0, new int[] { LibGame.screenWidth << 3, 38, 1 });
		int score = Game.score;
		GameDriver.press('2');
		GameDriver.waitFor("the kill", () -> Game.enemyState[0][5] == 0);
		assertEquals(score + 5, Game.score);
	}

	@Test
	public void blowsCostRaphaelFourUnlessHeBlocks() {
		arena(3, new int[] { RIGHT, 127, 3 });
		// Holding '8' blocks. playerState[8] is zeroed only after the key is down, so the first
		// enemy blow meets the block and energy stays at 60.
		GameDriver.down('8');
		Game.playerState[8] = 0;
		GameDriver.waitFor("a blow on the block", () -> Game.enemyState[0][3] == 1, 60000);
		assertEquals(60, Game.playerState[5]);
		GameDriver.up('8');
		idle();
		GameDriver.waitFor("a blow that lands", () -> Game.playerState[5] < 60, 60000);
		assertEquals(56, Game.playerState[5]);
	}

	@Test
	public void theSuperMoveFellsEveryEnemy() {
		arena(2, new int[] { RIGHT, 127, 3 }, new int[] { LEFT, 127, 3 });
		int score = Game.score;
		// A meter of 60 lets one '5' fire the super move at once: 50 points and the meter at 0 by
		// the time press() returns.
		Game.powerMeter = 60;
		GameDriver.press('5');
		assertEquals(score + 50, Game.score);
		assertEquals(0, Game.powerMeter);
		GameDriver.waitFor("every enemy felled", () -> Game.enemyState[0][5] == -1 && Game.enemyState[1][5] == -1);
		assertEquals(8, Game.enemiesLeft);
	}

	@Test
	public void theThirdWaveClearedIsLevelClearedAndFiveStartsTheNext() {
		arena(0);
		Game.levelNumber = 2;
		Game.score = 700;
		Game.enemiesLeft = 0;
		Game.elapsed = 10000;
		GameDriver.waitState(33);
		assertEquals("LEVEL BONUS  1000", Game.menuLabels[3]);
		assertEquals(1700, Game.totalScore);
		GameDriver.menu('5');
		GameDriver.waitState(10);
		assertEquals(3, Game.levelNumber);
		assertEquals(0, Game.score);
	}

	@Test
	public void noEnergyIsGameOverTwoSecondsLater() {
		arena(0);
		GameDriver.waitFor("the wave under way", () -> Game.elapsed >= 7000);
		long start = System.currentTimeMillis();
		Game.playerState[5] = 0;
		GameDriver.waitState(24);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertEquals("GAME OVER", Game.menuLabels[0]);
	}
}
