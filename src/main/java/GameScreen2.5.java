public final class GameScreen2 extends GameScreen {
	private static int actionState;
	private static Spinner activeSprite;
	private static ActorData[] actors = new ActorData[64];
	private static int actorCount;
	private static ActorData[] actors2 = new ActorData[32];
	private static int actorCount2;

	/**
	 * Uses the player's energy.
	 * @return true if the energy was used, false otherwise.
	 */
	private static boolean consumeEnergy(int amount) {
		if (actionState == 8) {
			return false;
		}

		if (GameScreen.player.group == 4 ||
				GameScreen.actionCooldown != 0) {
			return false;
		}

		if (GameScreen.playerSprite.animation == 6) {
			return false;
		}

		if (! GameScreen.infiniteEnergy) {
			GameScreen.player.baseValue -= amount;
		}
		GameScreen.playerStats[2] += amount;
		if (GameScreen.player.baseValue <= 0) {
			GameScreen.player.baseValue = 0;
			GameScreen.playerStats[4]++;
			GameScreen.player.group = 4;
			GameScreen.playerSprite.setAnimation(7);
			GameScreen.deathTimer = 0;
			GameScreen.deathState = 1;
			GameScreen.playerDead = true;
			actionState = -1;
		} else {
			GameScreen.actionCooldown = 7;
			GameScreen.player.group = 0;
			GameScreen.playerSprite.setAnimation(2);
			actionState = -1;
		}
		return true;
	}

	private static boolean applyAction(ActorData unit, int action, int damageMask) {
		if (unit.typeId == 13) {
			if (unit.baseValue < 1000) {
				return false;
			}

			if (action == 1) {
				return false;
			}
			if (action == 3) {
				// Integer halving, so 9 becomes 4 and 1 becomes 0.
				damageMask /= 2;
			} else {
				damageMask = (unitFlags(unit) & 0x100000) != 0 ? damageMask * 2 : damageMask;
			}

			// While in animation 7 or 11, damage is taken and true is returned without the
			// destruction check or a group change. Actions 5 and 6 fall through to the common
			// path.
			if ((unit.sprite.animation == 7 ||
					unit.sprite.animation == 11) &&
					action != 5 &&
					action != 6) {
				unit.lastAnim = 0;
				unit.baseValue -= damageMask;
				GameScreen.playerStats[3] += damageMask;
				return true;
			}
		} else {
			switch (unit.typeId) {
			case 14:
				// Actions 0 to 2 deal no damage to type 14, but the hit reaction below still
				// plays.
				if (action < 3) {
					damageMask = 0;
				}
				break;
			case 15:
				if (unit.sprite.animation == 17 ||
						action == 9 ||
						action == 11) {
					break;
				}
				// Unless in animation 17, type 15 reacts only to actions 7, 9 and 11, and action 7
				// deals no damage.
				if (action != 7) {
					return false;
				}
				damageMask = 0;
			}
		}

		unit.baseValue -= damageMask;
		GameScreen.playerStats[3] += damageMask;
		if (unit.baseValue <= 0) {		// the unit is destroyed
			GameScreen.playerStats[1]++;
			switch (action) {
			case 2:
				// 1572864 is 24 pixels in 16.16 fixed point
				unit.age = unit.posY + (unit.posY > GameScreen.player.posY ? -1 : 1) * 1572864;
				unit.sprite.facing = (byte) (unit.posX > GameScreen.player.posX ? 1 : 0);
				unit.cooldownTimer = unit.posX + (unit.posX > GameScreen.player.posX ? 1 : -1) * 1572864;
				unit.sprite.setAnimation(3);
				break;
			case 4:
				unit.sprite.startAnimation(7);
				break;
			case 5:
				unit.sprite.setAnimation(9);
				break;
			case 6:
				unit.sprite.setAnimation(10);
				unit.sprite.updateEnabled = false;
				unit.sprite.update();
				unit.sprite.updateEnabled = true;
				break;
			case 7:
				if (unit.typeId != 15 || unit.sprite.animation == 17) {
					unit.sprite.setAnimation(8);
				} else {
					unit.sprite.setAnimation(15);
				}

				// A 24-pixel span centred on the unit's pixel X, so X = 100 starts it at 88.
				Backdrop.initHills((unit.posX >> 16) - 12, 0, 24, 0, 8, 0);
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				unit.sprite.startAnimation(3);
				break;
			default:
				unit.sprite.facing = (byte) (unit.posX > GameScreen.player.posX ? 1 : 0);
				unit.sprite.startAnimation(3);
				// Twice the 24-pixel step gives a destination 48 pixels away, always on the far
				// side from the player.
				unit.cooldownTimer = unit.posX + (unit.posX > GameScreen.player.posX ? 2 : -2) * 1572864;
			}

			// Group 6 marks the unit as destroyed. The search loops in this class skip group 6
			// entries.
			unit.lastFrame = -1;
			unit.group = 6;
			return true;
		}

		switch (action) {
		case 0:
		case 3:
		case 8:
		case 9:
			if (unit.typeId != 4 &&
					unit.typeId != 14 &&
					unit.typeId != 13) {
				if (unit.typeId == 15 && unit.sprite.animation == 17) {
					unit.sprite.setAnimation(11);
				} else {
					unit.sprite.setAnimation(5);
				}
				break;
			}
			unit.lastAnim = 0;
			if (unit.sprite.animation != 2 &&
					unit.sprite.animation != 14) {
				unit.sprite.startAnimation(5);
				break;
			}
			// the unit's state is left unchanged
			return false;
		case 1:
			unit.sprite.facing = (byte) (unit.posX > GameScreen.player.posX ? 1 : 0);
			unit.age = unit.posY;
			unit.cooldownTimer = unit.posX + (unit.posX > GameScreen.player.posX ? 2 : -2) * 1572864;
			unit.sprite.setAnimation(3);
			break;
		case 2:
			unit.age = unit.posY + (unit.posY > GameScreen.player.posY ? -1 : 1) * 1572864;
			unit.sprite.facing = (byte) (unit.posX > GameScreen.player.posX ? 1 : 0);
			unit.cooldownTimer = unit.posX + (unit.posX > GameScreen.player.posX ? 1 : -1) * 1572864;
			unit.sprite.setAnimation(3);
			break;
		case 4:
			unit.sprite.setAnimation(7);
			if (unit.typeId == 13 && (unitFlags(unit) & 0x100000) == 0) {
				unit.sprite.setAnimation(5);
			}
			break;
		case 5:
			unit.sprite.setAnimation(9);
			break;
		case 6:
			unit.age = unit.posY;
			unit.cooldownTimer = unit.posX;
			unit.sprite.setAnimation(10);
			unit.sprite.updateEnabled = false;
			unit.sprite.update();
			unit.sprite.updateEnabled = true;
			break;
		case 7:
			if (unit.typeId == 15 && unit.sprite.animation != 17) {
				unit.sprite.setAnimation(15);
			} else {
				unit.sprite.setAnimation(8);
			}

			Backdrop.initHills((unit.posX >> 16) - 12, 0, 24, 0, 8, 0);
			break;
		case 10:
		case 11:
			unit.sprite.setAnimation(5);
			break;
		}

		// Group 2 marks a surviving hit. While not in animation 7, such a unit is skipped by later
		// damaging applyActionToNearby calls.
		unit.group = 2;
		return false;
	}

	/**
	 * Applies an action to every listed actor within range of the given unit.
	 */
	private static boolean applyActionToNearby(ActorData unit, int action, int damageMask,
			int range) {
		// Range is in whole pixels. The return value is always false, whatever was hit.
		for (int under = actorCount2 - 1; under >= 0; under--) {
			ActorData actor = actors2[under];
			if ((actor.group == 6 ||
					actor.group == 8 ||
					actor.group == -1) ||
					(actor.group == 2 &&
							actor.sprite.animation != 7 &&
							damageMask != 0)) {
				continue;
			}

			if ((unit != actor) &&
					Images.distance(unit.posX >> 16, unit.posY >> 16,
					actor.posX >> 16, actor.posY >> 16) <= range) {
				applyAction(actor, action, damageMask);
			}
		}

		return false;
	}

	/**
	 * Moves an object by using the associated mask.
	 */
	private static int moveUnit(ActorData unit, int x, int y) {
		if (x == 0 && y == 0) {
			return -1;
		} else if (GameScreen.level == null || unit == null) {
			return -1;
		}

		int newY = 0;
		int newX = 0;
		int conflictY = 0;
		int conflictX = 0;
		int attackerY = -1;
		int attackerX = -1;
		boolean isAirborne = false;
		// Positions are 16.16 fixed point, so level sizes are shifted left by 16 before clamping.
		newY = GameScreen.clampY(unit.posY + y, GameScreen.level.height << 16);
		newX = GameScreen.clampX(unit.posX + x, GameScreen.level.width << 16);
		// With no horizontal motion, the facing decides which way the vertical trace runs.
		int direction = x != 0 ? x : (unit.sprite.facing == 0 ? 0 : 1);
		if (x != 0) {		// move horizontally...
			int dX = 0;

			// ...unless the mask meets a solid tile along the path
			conflictY = checkLine(unit, newX >> 16, unit.posY >> 16, x,
					(direction > 0) ? 3 : 7, 0x00ff0000);
			// Bits 0xf0000 flag a hit, and the low 14 bits hold the tile index.
			if ((conflictY & 0xf0000) != 0) {	// obstacle found
				// stick to the tile in the direction of movement
				dX = (conflictY & 0x3fff) % GameScreen.level.columns * GameScreen.level.tileSize;
				if (x > 0) {
					// Leaves the sprite's right edge one pixel short of the tile.
					dX -= unit.sprite.getRight() + 1;
					newX = dX << 16;
				} else {
					dX += (GameScreen.level.tileSize - unit.sprite.getLeft());
					newX = dX << 16;
				}

				// x is rewritten to the real displacement so setSize receives what actually
				// happened.
				x = newX - unit.posX;
				direction = x != 0 ? x : (unit.sprite.facing == 0 ? 0 : 1);
			}

			// stop against another actor in the way
			attackerY = findUnitAt(unit, newX >> 16, unit.posY >> 16, -9, false);
			if (attackerY != -1) {
				// Type 4 passes through other actors.
				if (unit.typeId != 4 && x != 0) {
					if (x > 0) {
						newX = actors[attackerY].posX - ((-actors[attackerY].sprite.getLeft() + unit.sprite.getRight() + 1) << 16);
					} else if (x < 0) {
						newX = actors[attackerY].posX + ((actors[attackerY].sprite.getRight() - unit.sprite.getLeft() + 1) << 16);
					}

					x = newX - unit.posX;
				}
			}
		}

		if (y != 0) {		// move vertically...
			int dY = 0;

			// ...just like movement on the X axis
			conflictX = checkLine(unit, newX >> 16, newY >> 16, direction,
					(y < 0) ? 1 : 5, 0x00ff0000);
			if ((conflictX & 0xf0000) != 0) {
				// Dividing by columns gives the tile row, the vertical counterpart of the column
				// above.
				dY = (conflictX & 0x3fff) / GameScreen.level.columns * GameScreen.level.tileSize;
				if (y >= 0) {		// downward
					dY -= (unit.sprite.getBottom() + 1);
					newY = dY << 16;
				} else {		// upward
					dY += (GameScreen.level.tileSize - unit.sprite.getTop());
					newY = dY << 16;
				}

				// Clearing y makes a tile-blocked unit take the sideways step below when an actor
				// also blocks it.
				y = 0;
			}

			attackerX = findUnitAt(unit, newX >> 16, newY >> 16, -9,
					false);
			if (attackerX != -1) {
				if (unit.typeId != 4) {
					if (y != 0) {
						if (y > 0) {
							newY = actors[attackerX].posY - (-actors[attackerX].sprite.getTop() << 16);
						} else if (y < 0) {
							newY = actors[attackerX].posY + ((-unit.sprite.getTop() + actors[attackerX].sprite.getBottom() + 1) << 16);
						}

						y = newY - unit.posY;
					}

					// With no vertical progress, the unit steps by movementFlags toward its target
					// X. isAirborne then skips the target clamp.
					if (y == 0) {
						int conflictX2 = actors[attackerX].posX +
								(actors[attackerX].sprite.getRight() << 16);
						// step sideways around the blocking actor
						if (unit.cooldownTimer > conflictX2) {
							x = unit.movementFlags;
							unit.sprite.facing = 0;
						} else {
							x = -unit.movementFlags;
							unit.sprite.facing = 1;
						}

						newX = unit.posX + x;
						isAirborne = true;
					}
				}
			}
		}

		// stop on reaching the target position
		if (! isAirborne) {
			// Clamps to the target position so a fast step cannot overshoot it.
			if (unit.posY < unit.age) {
				if (newY >= unit.age) {
					newY = unit.age;
					y = 0;
				}
			} else if (unit.posY > unit.age) {
				if (newY <= unit.age) {
					newY = unit.age;
					y = 0;
				}
			}

			if (unit.posX < unit.cooldownTimer) {
				if (newX >= unit.cooldownTimer) {
					newX = unit.cooldownTimer;
					x = 0;
				}

				unit.sprite.facing = 0;
			} else if (unit.posX > unit.cooldownTimer) {
				if (newX <= unit.cooldownTimer) {
					newX = unit.cooldownTimer;
					x = 0;
				}
			}
		}

		unit.setSize(x, y);
		unit.posX = newX;
		unit.posY = newY;
		// A type 13 unit below 1000 that is blocked plays animation 6. Any actor that blocked it
		// is marked destroyed.
		if (unit.typeId == 13 &&
				unit.baseValue < 1000) {
			if (attackerY != -1 || attackerX != -1) {
				unit.sprite.setAnimation(6);
				if (attackerY != -1) {
					actors[attackerY].group = 6;
					actors[attackerY].sprite.setAnimation(1);
				} else {
					actors[attackerX].group = 6;
					actors[attackerX].sprite.setAnimation(1);
				}
			} else if ((conflictX & 0xf0000) != 0 ||
					(conflictY & 0xf0000) != 0) {
				unit.sprite.setAnimation(6);
			}
		}
		// -1 means no move was attempted, and 0 means the unit was moved.
		return 0;
	}

	/**
	 * Puts the unit into the first free slot whose position beside the
	 * player passes the check.
	 */
	private static boolean assignSlot(ActorData[] slots, ActorData unit) {
		// Each slot is tried in a fixed order. The inner slots sit at two thirds of the bound
		// width, so a 30-pixel width gives 20 pixels.
		int screenBorders = unit.getBoundWidth() << 16;
		if (slots[0] == null &&
				GameScreen.isInsideX(GameScreen.player.posX + screenBorders) == true) {
			// first position on the right
			slots[0] = unit;
			return true;
		} else if (slots[1] == null &&
				GameScreen.isInsideX(GameScreen.player.posX - screenBorders) == true) {
			// first position on the left
			slots[1] = unit;
			return true;
		} else if (slots[2] == null &&
				GameScreen.isInsideX(GameScreen.player.posX + ((screenBorders * 2) / 3)) == true) {
			// second position on the right
			slots[2] = unit;
			return true;
		} else if (slots[3] == null &&
				GameScreen.isInsideX(GameScreen.player.posX + ((screenBorders * 2) / 3)) == true) {
			// second position on the right
			slots[3] = unit;
			return true;
		} else if (slots[4] == null &&
				GameScreen.isInsideX(GameScreen.player.posX - ((screenBorders * 2) / 3)) == true) {
			// second position on the left
			slots[4] = unit;
			return true;
		} else if (slots[5] == null &&
				GameScreen.isInsideX(GameScreen.player.posX - ((screenBorders * 2) / 3)) == true) {
			// second position on the left
			slots[5] = unit;
			return true;
		}

		return false;
	}

	public static int getBuildTime(int typeId) {
		// Types not listed, including 4, return Integer.MIN_VALUE, so callers must check for it.
		int n = Integer.MIN_VALUE;
		switch (typeId) {
		case 0:
			n = 40;
			break;
		case 1:
			n = 40;
			break;
		case 2:
			n = 150;
			break;
		case 3:
			n = 300;
			break;
		case 5:
			n = 80;
			break;
		}

		return n;
	}

	private static void registerUnit(ActorData n) {
		if (n == null) {
			return;
		}

		n.sprite = n.createSprite();
		// The array holds 64 actors. One more registration throws ArrayIndexOutOfBoundsException.
		actors[actorCount++] = n;
	}

	private static int findUnitIndex(int id) {
		for (int k = 0; k < actors.length; k++) {
			if (actors[k] == null) {
				continue;
			} else if (actors[k].maxHp == id) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Calculates the next state of an object relative to the player.
	 */
	private static void stepUnit(ActorData unit, Spinner spinner, int action) {
		spinner.visible = false;
		switch (action) {
		case 0:
			spinner.visible = true;
			spinner.update();

			if (Spinner.collides(unit.sprite, unit.posX >> 16,
					unit.posY >> 16, GameScreen.playerSprite, GameScreen.player.posX >> 16,
					GameScreen.player.posY >> 16)) {
				if (spinner.frameCount() > 1) {
					if (unit.typeId != 1 &&
							unit.typeId != 0) {
						unit.group = 6;
						spinner.setAnimation(1);
					} else {
						// move towards the top center of the view in 14 steps
						unit.group = 1;
						unit.cooldownTimer = ((GameScreen.viewX + (Viewport.width / 2)) << 16);
						unit.age = ((GameScreen.viewY + 2 + unit.sprite.getHeight()) << 16);
						// frameCounter starts at 13 and is decremented before the < 0 test, which
						// gives 14 steps. The integer division can leave the unit a few units
						// short of the target.
						unit.frameCounter = 13;
						// For example, a distance of 140 pixels gives (140 << 16) / 14, which is
						// 10 pixels per step.
						unit.width = ((unit.cooldownTimer - unit.posX) / 14);
						unit.height = ((unit.age - unit.posY) / 14);
					}
				} else {
					unit.group = -1;
				}

				switch (unit.typeId) {
				case 0: {
					int i = 0;
					while (i < Effects.pointsEffects.length) {
						// A zero first value marks a free effect slot. If every slot is taken, no
						// points are added.
						if (Effects.pointsEffects[i][0] != 0) {
							i++;
							continue;
						}
						GameScreen.playerPoints += 100;
						GameScreen.player.points = GameScreen.playerPoints;
						// tick + 1 keeps the stored value non-zero even at tick 0, so the slot
						// never reads as free.
						Effects.pointsEffects[i][0] = GameScreen.tick + 1;
						Effects.pointsEffects[i][1] = unit.posX;
						break;
					}

					SlotCache.use(11);
					break;
				}
				case 1: {
					int i = 0;
					while (i < Effects.energyEffects.length) {
						if (Effects.energyEffects[i][0] != 0) {
							i++;
							continue;
						}
						GameScreen.playerEnergy += 100;
						GameScreen.player.baseValue = GameScreen.playerEnergy;
						Effects.energyEffects[i][0] = GameScreen.tick + 1;
						Effects.energyEffects[i][1] = unit.posX;
						break;
					}

					SlotCache.use(11);
					break;
				}
				case 2:
					for (int j = 0; j < Effects.itemEffects.length; j++) {
						if (Effects.itemEffects[j][0] == 0) {
							Effects.itemEffects[j][0] = GameScreen.tick + 1;
							Effects.itemEffects[j][1] = unit.posX;
							break;
						}
					}

					SlotCache.use(12);
				}
			}
			break;
		case 1:
			spinner.visible = true;
			spinner.update();
			unit.frameCounter--;
			unit.posY += unit.height;
			unit.posX += unit.width;
			if (unit.frameCounter < 0) {
				if (spinner.frameCount() > 1) {
					unit.group = 6;
					spinner.setAnimation(1);
				} else {
					unit.group = -1;
				}
			}
			break;
		case 6:
			spinner.visible = true;
			spinner.update();
			if (spinner.nextFrame() == -1) {
				unit.group = -1;
			}
		}
	}

	/**
	 * Checks a segment belonging to the perimeter of the
	 * object's mask.
	 */
	private static int checkLine(ActorData unit, int x, int y, int x2,
			int lineId, int bounds) {
		// All coordinates are pixels. Line ids 1, 3, 5 and 7 trace the top, right, bottom and left
		// edges, and any other id traces the diagonal.
		int left = x + unit.sprite.getLeft();
		int top = y + unit.sprite.getTop();
		int right = x + unit.sprite.getRight();
		int bottom = y + unit.sprite.getBottom();
		if (lineId == 5) {
			return GameScreen.level.traceLine(left, bottom, right, bottom, x2 > 0, bounds);
		} else if (lineId == 1) {
			return GameScreen.level.traceLine(left, top, right, top, x2 > 0, bounds);
		} else if (lineId == 3) {
			return GameScreen.level.traceLine(right, top, right, bottom, x2 > 0, bounds);
		} else if (lineId == 7) {
			return GameScreen.level.traceLine(left, top, left, bottom, x2 > 0, bounds);
		}

		return GameScreen.level.traceLine(left, top, right, bottom, x2 > 0, bounds);
	}

	private static int findUnitAt(ActorData unit, int x, int y, int flags,
			boolean checkSprite) {
		ActorData n = null;
		int left = 0;
		int top = 0;
		for (int k = actorCount - 1; k >= 0; k--) {
			n = actors[k];
			if ((n.group == 6 ||
					n.group == 8 ||
					n.group == -1) ||
					(((1 << n.category) & (~8)) != 0)) {
				continue;
			} else if (n == unit) {
				continue;
			}

			left = (n.posX >> 16) - GameScreen.viewX;
			top = (n.posY >> 16) - GameScreen.viewY;
			if (checkSprite && ! n.sprite.isVisible(left, top, 0, 0, Viewport.width,
					Viewport.height)) {
				continue;
			}

			if (Spinner.collides(unit.sprite, x, y,
					n.sprite, n.posX >> 16, n.posY >> 16)) {
				// The result is an index into actors. It is not a count.
				return k;
			}
		}
		return -1;
	}

	private static int findTargetIn(ActorData unit, ActorData[] units, int cnt,
			int startY, int endY) {
		ActorData n = null;
		int left = 0;
		int top = 0;
		int objX = unit.posX >> 16;
		int objY = unit.posY >> 16;
		for (int k = cnt - 1; k >= 0; k--) {
			n = units[k];
			if (n.group == 6 ||
					n.group == 8 ||
					n.group == -1) {
				continue;
			}

			left = (n.posX >> 16) - GameScreen.viewX;
			top = (n.posY >> 16) - GameScreen.viewY;
			// Only units visible in the viewport can be targeted.
			if (! n.sprite.isVisible(left, top, 0, 0, Viewport.width,
					Viewport.height)) {
				continue;
			} else if (Spinner.collidesInRange(unit.sprite, objX, objY, 0, 1,
					n.sprite, n.posX >> 16, n.posY >> 16)) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Stable insertion sort of the actors by vertical position.
	 */
	private static void sortByY(ActorData[] n) {
		final int MAX_INDEX = n.length;
		for (int hole, sorted = 1; sorted < MAX_INDEX; sorted++) {
			hole = sorted;
			ActorData t = n[sorted];
			// find hole for n[sorted]
			while (hole > 0 && n[hole - 1].posY > t.posY) {
				// move hole
				n[hole] = n[hole - 1];
				hole--;
			}
			// n[sorted] is in its desired place
			n[hole] = t;
		}
	}

	/**
	 * Resets the entry with the given index unless it is active,
	 * and counts the call.
	 */
	static final void resetEntry(int id) {
		if (id < 0 || GameScreen.level == null ||
				GameScreen.level.entries == null) {
			return;
		}

		// An entry whose first value is positive is left untouched. The counter below increases
		// either way.
		if (! isActive(GameScreen.level.entries[id])) {
			GameScreen.level.entries[id][0] = 4;
			GameScreen.level.entries[id][2] = 0;
			GameScreen.level.entries[id][1] = 0;
		}
		GameScreen.entryResets++;
	}

	/**
	 * Returns true if the vector is present and its first value is positive.
	 */
	private static boolean isActive(short[] vector) {
		if (vector == null || vector[0] <= 0) {
			return false;
		}
		return true;
	}
}
