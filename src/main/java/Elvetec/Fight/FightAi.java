/*
 * Drives a computer-controlled fighter by calling requestStateChange on its own Fighter. init
 * binds the two fighters, and computeSkill derives skill, risk and guard values from stage, round
 * and the global skillLevel, so both must run before decide. Each decide call recomputes the
 * health and distance gaps, then tries maneuver, tryPoke, tryFollowUp and finally advance,
 * stopping at the first one that acts. The hit, block and miss callbacks change a shared energy
 * value and return a count from the wait helpers, where 0 means quickRecovery was set. Energy
 * below the health-based minEnergy triggers a maneuver, and phase selects how advance moves.
 */
package Elvetec.Fight;

import java.util.Random;

public class FightAi implements Palette {

	private Fighter self;
	private Fighter opponent;

	private Random rng;

	private int absXDiff;
	private int idleCount;
	private int xDiff;

	private int riskBase;
	private int guardThreshold;
	private byte priority;

	/**
	 * Starts at 100 and is clamped to 0..200 only inside the wait helpers, so drains can push it
	 * below zero between those clamps.
	 */
	private int energy;
	private int skill;

	/**
	 * Phase 4 is set by init and after any attack, 3 after a maneuver so the next call rerolls it,
	 * and 0 to 2 by that reroll.
	 */
	private byte phase;

	private int hpDiff;
	private int hpGapPct;
	private int minEnergy;

	private int evadeFactor;
	private byte aggression;

	public void init(Fighter self, Fighter opponent) {
		this.self = self;
		this.opponent = opponent;
		this.rng = new Random();
		this.idleCount = 0;
		this.phase = 4;
	}

	public void computeSkill(byte stage, byte round) {
		this.aggression = 2;
		this.evadeFactor = 60;
		int stageWeight = 15;
		if (MainClass.instance.skillLevel == 2) {
			stageWeight = 10;
		}

		// Example: stage 2 and round 1 at skillLevel 1 give 2*15+5 = 35 before the clamp to
		// 0..100.
		this.skill = stage * stageWeight + round * 5;
		if (this.opponent.status == 0) {
			this.skill -= 15;
		}

		if (MainClass.instance.skillLevel == 0) {
			this.skill -= 30;
			this.aggression = 3;
		} else if (MainClass.instance.skillLevel == 2) {
			this.skill += 40;
			this.aggression = 1;
			this.evadeFactor = 40;
		}

		if (this.skill < 0) {
			this.skill = 0;
		}

		if (this.skill > 100) {
			this.skill = 100;
		}

		this.energy = 100;
		// With skill 35 and aggression 2, riskBase is 65*2/100 = 1, and guardThreshold is
		// 70*35/100 = 24, which is raised to the floor of 30.
		this.riskBase = (100 - this.skill) * this.aggression / 100;
		this.guardThreshold = 70 * this.skill / 100;
		if (this.guardThreshold < 30) {
			this.guardThreshold = 30;
		}

	}

	public byte blockedPlayer() {
		this.drainEnergy(10, 10);
		return this.waitAfterPlayerAttack();
	}

	public byte hitByPlayer() {
		this.drainEnergy(20, 20);
		return this.waitAfterPlayerAttack();
	}

	/**
	 * The extra cost applies only to energy above 100. For example, a hit by the player at energy 150
	 * costs 20 + 20*50/100 = 30.
	 */
	private void drainEnergy(int base, int overflowRate) {
		int overflow = this.energy - 100;
		if (overflow < 0) {
			overflow = 0;
		}

		this.energy -= base + overflowRate * overflow / 100;
	}

	private byte waitAfterPlayerAttack() {
		// The fail chance is 10 plus 60% of skill; skill 50 gives 40 in 100. A failure sets
		// quickRecovery and returns 0, otherwise the result is at least 5.
		if (this.roll(100) < 10 + (this.skill - 40 * this.skill / 100)) {
			this.self.quickRecovery = 1;
			return 0;
		} else {
			this.self.quickRecovery = 0;
			if (this.energy < 0) {
				this.energy = 0;
			}

			// Fatigue counts the energy missing below 100. At energy 40 with riskBase 1 the roll
			// limit is 180/100+1 = 2, giving 5 or 6. A limit of 0 makes roll return 0, so the
			// result is then exactly 5.
			int fatigue = 100 - this.energy;
			if (this.energy >= 100) {
				fatigue = 0;
			}

			return (byte) (this.roll(3 * fatigue / 100 + this.riskBase) + 5);
		}
	}

	public byte missedPlayer() {
		this.drainEnergy(10, 20);
		return this.waitAfterOwnAttack();
	}

	public byte blockedByPlayer() {
		return this.waitAfterOwnAttack();
	}

	public byte hitPlayer() {
		// Landing a hit refills energy, by 25 at skill 50.
		this.energy += 20 + 10 * this.skill / 100;
		return this.waitAfterOwnAttack();
	}

	private byte waitAfterOwnAttack() {
		// The recovery chance is skill minus evadeFactor percent of skill, so skill 50 with
		// evadeFactor 60 gives 20 in 100.
		if (this.roll(100) < this.skill - this.evadeFactor * this.skill / 100) {
			this.self.quickRecovery = 1;
			return 0;
		} else {
			this.self.quickRecovery = 0;
			if (this.energy > 200) {
				this.energy = 200;
			}

			if (this.energy < 0) {
				this.energy = 0;
			}

			// Above 100, headroom shrinks as energy nears 200; below 100 it is fixed at 100.
			// Energy 150 with aggression 2 and riskBase 1 gives a limit of 1+1 = 2, so the result
			// is 3 or 4.
			int headroom = 200 - this.energy;
			if (this.energy < 100) {
				headroom = 100;
			}

			return (byte) (this.roll(this.aggression * headroom / 100 + this.riskBase) + 3);
		}
	}

	public void decide(int busy) {
		// Nothing is decided while either fighter is in move state 9.
		if (this.self.moveState != 9 && this.opponent.moveState != 9) {
			this.hpDiff = this.self.hp - this.opponent.hp;
			// The gap is scaled by 280, so a difference of 140 gives 50. minEnergy is 10 when
			// leading and the gap percent otherwise, which is 0 on equal health.
			this.hpGapPct = Math.abs(this.hpDiff) * 100 / 280;
			if (this.hpDiff > 0) {
				this.minEnergy = 10;
			} else {
				this.minEnergy = this.hpGapPct;
			}

			this.xDiff = this.self.hitX - this.opponent.hitX;
			this.absXDiff = Math.abs(this.xDiff);
			this.priority = 0;
			// priority marks a trade where both fighters are in state 5 and self's currentFrame is
			// further along; in that case none of the four actions runs this call.
			if (this.self.moveState == 5 && this.opponent.moveState == 5 && this.self.currentFrame > this.opponent.currentFrame) {
				this.priority = 1;
			}

			// The order matters because of short-circuiting: each helper runs only if the earlier
			// ones did not act, and advance is the fallback.
			if (this.priority == 0 && this.maneuver() == 0 && this.tryPoke(busy) == 0 && this.tryFollowUp() == 0) {
				this.advance();
			}

		}
	}

	/**
	 * Runs only when energy is below minEnergy and the foes are within 700 apart. Near either
	 * stage edge (under 600 or over 4300 from stageLeft) facing decides whether to retreat or
	 * sidestep. Afterwards phase becomes 3, so the next call rerolls phase from health lead and
	 * hpGapPct.
	 */
	private byte maneuver() {
		byte acted = 0;
		if (this.energy < this.minEnergy && this.absXDiff <= 700) {
			int retreat = 0;
			byte sideAllowed = 1;
			if (this.self.posX - this.self.stageLeft > 4300) {
				if (this.self.facing == 0) {
					retreat = 0;
					sideAllowed = 1;
				} else {
					retreat = 1;
					sideAllowed = 0;
				}
			}

			if (this.self.posX - this.self.stageLeft < 600) {
				if (this.self.facing == 1) {
					retreat = 0;
					sideAllowed = 1;
				} else {
					retreat = 1;
					sideAllowed = 0;
				}
			}

			if (retreat == 1) {
				this.self.requestStateChange((byte) 3, (byte) 4);
				acted = 1;
			} else {
				// Target 4 comes with 39 in 100 (rolls 61 to 99) when the gap is under 40.
				// Refilling energy to minEnergy+10 then keeps the next call out of this branch
				// unless energy drops again.
				byte target = 16;
				if (this.roll(100) > 60 && this.hpGapPct < 40) {
					target = 4;
					this.energy = this.minEnergy + 10;
				}

				// State 1 is chosen only when xDiff is negative and sideAllowed is still 1; every
				// other case requests state 2.
				if (this.xDiff >= 0 || sideAllowed != 1) {
					this.self.requestStateChange((byte) 2, target);
					acted = 1;
				} else {
					this.self.requestStateChange((byte) 1, target);
					acted = 1;
				}
			}

			this.phase = 3;
			acted = 1;
		} else if (this.phase == 3) {
			this.idleCount = 0;
			// Equal health counts as trailing. Example: trailing with a gap of 50 and a roll of 30
			// gives phase 1, since 30 is above 20 and at most 35.
			int chance = this.roll(100);
			if (this.hpDiff > 0) {
				if (this.hpGapPct >= 60) {
					this.phase = 0;
				} else if (this.hpGapPct >= 40) {
					if (chance <= 10) {
						this.phase = 2;
					} else if (chance <= 20) {
						this.phase = 1;
					} else {
						this.phase = 0;
					}
				} else if (chance <= 10) {
					this.phase = 2;
				} else if (chance <= 30) {
					this.phase = 1;
				} else {
					this.phase = 0;
				}
			} else if (this.hpGapPct >= 60) {
				this.phase = 2;
			} else if (this.hpGapPct >= 40) {
				if (chance <= 20) {
					this.phase = 0;
				} else if (chance <= 35) {
					this.phase = 1;
				} else {
					this.phase = 2;
				}
			} else if (chance <= 30) {
				this.phase = 0;
			} else if (chance <= 45) {
				this.phase = 1;
			} else {
				this.phase = 2;
			}
		}

		// Presetting idleCount to 30 makes the next advance raise it to 31, which requests state
		// (3, 4) at once, unless an attack helper resets the count first.
		if (this.phase == 0 && this.roll(100) > 60) {
			this.idleCount = 30;
		}

		return acted;
	}

	private byte tryPoke(int busy) {
		byte acted = 0;
		if (this.self.moveState != 5 && busy == 0 && this.absXDiff <= 510) {
			this.idleCount = 0;
			byte move;
			// A counter is tried against an opponent in state 5 with a chance of skill in 99.
			// MoveId 3 or 19 is answered with 7, and 7 with 19. Any other id gives no request this
			// call, although idleCount has already been reset.
			if (this.opponent.moveState == 5 && this.roll(99) < this.skill) {
				if (this.opponent.moveId != 3 && this.opponent.moveId != 19) {
					if (this.opponent.moveId == 7) {
						this.self.requestStateChange((byte) 5, (byte) 19);
						acted = 1;
						this.priority = 1;
					}
				} else {
					this.self.requestStateChange((byte) 5, (byte) 7);
					acted = 1;
					this.priority = 1;
				}
			} else {
				// even entries of attackCounters are attack moves, odd entries their answers
				move = Palette.attackCounters[this.roll(5) * 2];
				this.self.requestStateChange((byte) 5, move);
				acted = 1;
			}
		}

		// Any attack sets phase to 4, so advance keeps closing distance until maneuver sets phase
		// 3.
		if (acted == 1) {
			this.phase = 4;
		}

		return acted;
	}

	private byte tryFollowUp() {
		byte acted = 0;
		if (this.self.moveState != 6 && this.opponent.moveState == 5 && this.priority == 0 && this.absXDiff <= 570) {
			this.idleCount = 0;

			// Only the first five even entries are searched. The first match ends the loop, and a
			// match while the opponent's frame is 0 or 1 ends it without acting.
			for (int index = 0; index < 5; ++index) {
				if (this.opponent.moveId == Palette.attackCounters[index * 2]) {
					if (this.opponent.getCurrentFrame() > 1) {
						// Guard chance rises from guardThreshold toward 100 as the opponent's
						// combo grows. For example, threshold 30 with repeatCount 2 gives 30 +
						// 70*2/5 = 58, and quickFollowUp 1 cuts that to 43.
						int guardChance = this.guardThreshold + (100 - this.guardThreshold) * this.opponent.repeatCount / 5;
						if (this.opponent.quickFollowUp == 1) {
							guardChance = guardChance * 3 / 4;
						}

						// Failing the guard roll picks an answer from the first four odd entries
						// (roll(4) gives 0 to 3), which may differ from the matching answer.
						if (this.roll(100) > guardChance) {
							this.self.requestStateChange((byte) 6, Palette.attackCounters[this.roll(4) * 2 + 1]);
						} else {
							this.self.requestStateChange((byte) 6, Palette.attackCounters[index * 2 + 1]);
						}

						acted = 1;
					}
					break;
				}
			}
		}

		if (acted == 1) {
			this.phase = 4;
		}

		return acted;
	}

	private void advance() {
		++this.idleCount;
		// Energy regenerates outside phases 4 and 5 up to a skill-based cap; at skill 50 the cap
		// is 125 and each call adds 18.
		if (this.phase != 5 && this.phase != 4 && this.energy < 100 + 50 * this.skill / 100) {
			this.energy += 8 + 20 * this.skill / 100;
		}

		// Phase 0 always, and phase 4 only when more than 490 apart, request state 1 or 2 by the
		// sign of xDiff. Phase 4 at 490 or closer gets no request here.
		if (this.phase == 0 || this.phase == 4 && this.absXDiff > 490) {
			// Staying idle in phase 4 for more than 10 calls bleeds surplus energy by 3 per call.
			if (this.phase == 4 && this.idleCount > 10 && this.energy > 100) {
				this.energy -= 3;
			}

			// After more than 30 idle calls the fighter requests state (3, 4) and the count
			// restarts.
			if (this.idleCount > 30) {
				this.self.requestStateChange((byte) 3, (byte) 4);
				this.idleCount = 0;
			} else if (this.xDiff < 0) {
				if (this.self.moveState != 1) {
					this.self.requestStateChange((byte) 1, (byte) 1);
				}
			} else if (this.self.moveState != 2) {
				this.self.requestStateChange((byte) 2, (byte) 1);
			}
		} else if (this.phase == 2) {
			// Within 800, phase 2 picks the opposite state for each xDiff sign from phase 0. From
			// 870 apart it requests state (0, 0), and between the two it does nothing. Near either
			// stage edge it switches to phase 1 for later calls but still moves on this call.
			if (this.absXDiff <= 800) {
				if (this.self.posX - this.self.stageLeft > 4800 || this.self.posX - this.self.stageLeft < 300) {
					this.phase = 1;
				}

				if (this.xDiff > 0) {
					if (this.self.moveState != 1) {
						this.self.requestStateChange((byte) 1, (byte) 2);
					}
				} else if (this.self.moveState != 2) {
					this.self.requestStateChange((byte) 2, (byte) 2);
				}
			} else if (this.absXDiff >= 870) {
				this.self.requestStateChange((byte) 0, (byte) 0);
			}
		} else if (this.phase == 1) {
			this.self.requestStateChange((byte) 0, (byte) 0);
		}

	}

	// random value scaled from a 0..99 roll to the range [0, limit)
	private int roll(int limit) {
		// Example: roll(5) maps 0..99 to 0..4, since 99*5/100 = 4.
		return Math.abs(this.rng.nextInt()) % 100 * limit / 100;
	}
}
