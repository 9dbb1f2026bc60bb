/*
 * Plays agility training (state 11) from the main menu and checks walking, pickups, blows on an
 * enemy, a mine touched or stomped, and the two ends of a run: game over and a cleared level.
 * play() empties the stage's three actor arrays through reflection, and place() then puts one
 * Actor in slot 0. Each check waits on that actor's state, or on its slot turning null. Player
 * coordinates are read from playerState in 1/16 px and shifted right by 4 into pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Agility training, played from the main menu. */
public class AgilityTest {
	private Stage stage;

	private void play(int turtle) {
		GameDriver.play(11, turtle);
		stage = GameDriver.start().stage;
		// only the actors a test puts in place
		for (String name : new String[] { "pickups", "enemies", "hazards" }) {
			GameDriver.set(stage, name, new Actor[0]);
		}
		GameDriver.waitFor("the player to land", () -> Game.playerState[1] > 0 && stage.state == 1 && !airborne());
	}

	private boolean airborne() {
		return (Boolean) GameDriver.get(stage, "airborne");
	}

	private static int playerX() {
		return Game.playerState[0] >> 4;
	}

	/** An actor of the type standing on the player's ground, dx px right of the player. */
	private Actor place(String array, int dx, int type) {
		// Actor takes x as its centre, so dx 0 centres the actor on the player. posY can only be
		// set after construction, because the type picks the height; e.g. a 23 px pickup with the
		// player at y 100 gets posY 100 + 20 - 23 = 97.
		Actor actor = new Actor(GameDriver.start(), stage, playerX() + dx, 0, type);
		actor.posY = (Game.playerState[1] >> 4) + 20 - actor.height;
		GameDriver.set(stage, array, new Actor[] { actor });
		return actor;
	}

	private void faceRight() {
		GameDriver.hold('6', 100);
		GameDriver.waitFor("idle", () -> stage.state == 1 && !airborne() && Game.playerState[3] == 0);
	}

	@Test
	public void startsAtLevelOneWithTheTurtleStatAndWalks() {
		play(1);
		assertEquals(1, Stage.speedLevel);
		assertEquals(2, GameDriver.get(stage, "damage"));
		int x = playerX();
		GameDriver.hold('6', 400);
		assertTrue(playerX() > x);
		assertTrue(Game.facing[0]);
		x = playerX();
		GameDriver.hold('4', 400);
		assertTrue(playerX() < x);
		assertFalse(Game.facing[0]);
	}

	@Test
	public void aPickupReachedIsTaken() {
		play(0);
		// Energy starts at 30 so the gain is exact: a type 1 pickup must give 15 energy and 50
		// points.
		Game.playerState[5] = 30;
		int score = Game.score;
		place("pickups", 0, 1);
		GameDriver.waitFor("the pickup", () -> ((Actor[]) GameDriver.get(stage, "pickups"))[0] == null);
		assertEquals(45, Game.playerState[5]);
		assertEquals(score + 50, Game.score);

		place("pickups", 0, 3);
		GameDriver.waitFor("the shield", () -> ((Actor[]) GameDriver.get(stage, "pickups"))[0] == null);
		assertTrue((Boolean) GameDriver.get(stage, "shielded"));
		assertTrue(Game.facing[1]);
	}

	@Test
	public void blowsHurtThenFellAnEnemyAndLeonardoFellsAtOnce() {
		play(0);
		faceRight();
		int score = Game.score;
		Actor enemy = place("enemies", 60, 20);
		// Turtle 0's blow takes health from 2 to 1 and leaves the enemy in state 8, which
		// Actor.update turns back to 0 after 300 ms.
		GameDriver.press('5');
		GameDriver.waitFor("the hurt enemy", () -> enemy.state == 8);
		assertEquals(1, enemy.health);
		GameDriver.waitFor("recovery", () -> enemy.state == 0 && Game.playerState[3] == 0);
		GameDriver.press('5');
		GameDriver.waitFor("the felled enemy", () -> ((Actor[]) GameDriver.get(stage, "enemies"))[0] == null);
		assertEquals(score + 100, Game.score);
		assertEquals(1, stage.state);

		// Turtle 1's damage of 2 fells a 2-health enemy in one blow, so the wait accepts only
		// state 6 or 7.
		play(1);
		faceRight();
		Actor other = place("enemies", 60, 20);
		GameDriver.press('5');
		GameDriver.waitFor("the felled enemy", () -> other.state >= 6 && other.state != 8);
	}

	@Test
	public void touchingAMineHurtsButStompingItDoesNot() {
		play(0);
		int energy = Game.playerState[5];
		place("hazards", 0, 10);
		GameDriver.waitFor("the hit pose", () -> stage.state == 2);
		GameDriver.waitFor("the pose to end", () -> stage.state != 2);
		assertEquals(energy - 6, Game.playerState[5]);
		GameDriver.waitFor("the mine to go", () -> ((Actor[]) GameDriver.get(stage, "hazards"))[0] == null);

		faceRight();
		energy = Game.playerState[5];
		Actor mine = place("hazards", 40, 10);
		// Actor.stomp only sends the mine going, without strike, so energy is unchanged and the
		// mine reaches state 7 after 400 ms.
		GameDriver.press('8');
		GameDriver.waitFor("the smashed mine", () -> ((Actor[]) GameDriver.get(stage, "hazards"))[0] == null);
		assertEquals(energy, Game.playerState[5]);
		assertEquals(7, mine.state);
	}

	@Test
	public void fallingAboveTheViewIsGameOver() {
		play(0);
		// cameraY is in 1/16 px (Actor.paint shifts it by 4), so this puts the view's top 40 px
		// below the player, and the run ends in state 24.
		Stage.cameraY = ((Game.playerState[1] >> 4) + 40) << 4;
		GameDriver.waitState(24);
		assertEquals(0, Stage.speedLevel);
		assertEquals("GAME OVER", Game.menuLabels[0]);
	}

	@Test
	public void survivingTheMinuteIsLevelCleared() {
		play(0);
		Game.score = 300;
		GameDriver.set(stage, "elapsedTime", 60201);
		GameDriver.waitState(33);
		assertEquals(2, Stage.speedLevel);
		assertEquals("LEVEL BONUS  1000", Game.menuLabels[3]);
		assertEquals(1300, Game.totalScore);
		GameDriver.menu('5');
		GameDriver.waitState(11);
		assertEquals(2, Stage.speedLevel);
	}
}
