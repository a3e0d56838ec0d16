/**
 * Holds one level actor's state: load fills it from a 16-byte record, then setDefaults supplies
 * per-type value, size and movement flags for category 2 actors when the record left them zero.
 * Position is kept in 16.16 fixed point, so whole-unit record coordinates are shifted left by 16.
 * A group of switch tables keyed on typeId gives fixed health, bounds and ranges that do not
 * depend on the loaded fields. changeHp adjusts hp while mirroring the change into
 * GameScreen.stats[5], and drawMessage renders messageLines as a speech bubble above a point.
 */
public final class ActorData {
    public byte category;
    public byte flags;
    public short spriteId;
    public byte behaviorParam;
    private byte animationSet;
    public short speed;
    public short targetId;
    public short counter;
    public short pathSpeed;
    public byte group;
    /**
     * 16.16 fixed point: the integer part sits in the upper 16 bits, as load shifts the record's
     * short left by 16.
     */
    public int posX;
    public int posY;
    /**
     * Fixed point like posX; setSize caps both width and height at 1572864, which is 24 << 16.
     */
    public int width;
    public int height;
    public int movementFlags;
    public int targetX;
    public int targetY;
    public short stageIndex;
    public short baseValue;
    public short hp;
    public short size;
    public short typeId;
    public int hitTimer;
    public Spinner sprite;
    public int lastFrame;
    public byte lastAnim;
    /**
     * Lines shown by drawMessage, with the last element drawn lowest; null means no bubble, and
     * load resets it to null.
     */
    public String[] messageLines;
    // Set to 1 when a path walker reaches an attack node.
    public byte moveMode;

    public ActorData() {
        // -1 marks no target and no frame or animation shown yet; load restores the same -1
        // markers for lastFrame and lastAnim.
        this.targetId = -1;
        this.movementFlags = 0;
        this.lastFrame = -1;
        this.lastAnim = -1;
    }

    /**
     * Record layout: category, sprite, x short, y short, flags, animation set, behavior, speed,
     * group, value short, size short, type. 16 bytes in all.
     */
    public final void load(final DataReader r) {
        // category and spriteId come from unsigned bytes, but category is a byte field, so record
        // values 128 to 255 become negative; spriteId, a short, keeps 0 to 255.
        this.category = (byte)r.readUnsignedByte();
        this.spriteId = (short)r.readUnsignedByte();
        // Example: a stored x of 3 becomes 196608 (3 << 16); negative shorts stay negative after
        // the shift.
        this.posX = r.readShort() << 16;
        this.posY = r.readShort() << 16;
        this.flags = (byte)r.readUnsignedByte();
        this.animationSet = (byte)r.readUnsignedByte();
        this.behaviorParam = (byte)r.readUnsignedByte();
        // speed, group and typeId use signed reads, so record bytes above 127 give negative
        // values.
        this.speed = (short)r.readByte();
        this.group = r.readByte();
        this.baseValue = r.readShort();
        this.size = r.readShort();
        this.typeId = (short)r.readByte();
        // Runtime state is cleared so a reused instance starts fresh for the new record.
        this.hitTimer = 0;
        this.hp = 0;
        this.width = 0;
        this.height = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.lastFrame = -1;
        this.messageLines = null;
        this.lastAnim = -1;
        // Passing the just-read value and size lets setDefaults treat a stored zero as a request
        // for the type default.
        this.setDefaults(this.baseValue, this.size);
    }

    /**
     * Builds a new Spinner on each call from the loaded sprite fields; it does not store the
     * result in this.sprite.
     */
    public final Spinner createSprite() {
        final Spinner sprSpinner;
        (sprSpinner = new Spinner(this.spriteId)).frame = 0;
        sprSpinner.frameTime = 0;
        sprSpinner.animId = this.animationSet;
        // Bit 0 of flags picks facing: clear gives 0, set gives 1.
        sprSpinner.facing = ((this.flags & 0x1) == 0x0) ? (byte) 0 : (byte) 1;
        sprSpinner.setAction(this.behaviorParam);
        sprSpinner.restart();
        return sprSpinner;
    }

    /**
     * Only upper bounds are applied; zero or negative sizes pass through unchanged. Example: w =
     * 2000000 stores 1572864, while h = 65536 stores 65536.
     */
    public final void setSize(final int w, final int h) {
        int clampedWidth = w;
        if (clampedWidth > 1572864) {
            clampedWidth = 1572864;
        }
        int clampedHeight = h;
        if (clampedHeight > 1572864) {
            clampedHeight = 1572864;
        }
        this.width = clampedWidth;
        this.height = clampedHeight;
    }

    /**
     * Acts only for category 2; other categories keep their fields and movementFlags untouched.
     * Each listed type sets movementFlags unconditionally but fills baseValue and size only when
     * the given argument is zero, so nonzero record values win. Example: type 4 loaded with value
     * 0 and size 0 ends with baseValue 400, size 80 and movementFlags 550502.
     */
    public final void setDefaults(final int initialValue, final int initialSize) {
        if (this.category == 2) {
            // Value defaults here match what fullHealth returns for the same type, so a change
            // to one should be made in both.
            switch (this.typeId) {
                case 1: {
                    if (initialValue == 0) {
                        this.baseValue = 50;
                    }
                    if (initialSize == 0) {
                        this.size = 7;
                    }
                    this.movementFlags = 267386;
                    return;
                }
                case 2: {
                    if (initialValue == 0) {
                        this.baseValue = 40;
                    }
                    if (initialSize == 0) {
                        this.size = 6;
                    }
                    this.movementFlags = 267386;
                    return;
                }
                case 3: {
                    if (initialValue == 0) {
                        this.baseValue = 30;
                    }
                    if (initialSize == 0) {
                        this.size = 8;
                    }
                    this.movementFlags = 314572;
                    return;
                }
                case 4: {
                    if (initialValue == 0) {
                        this.baseValue = 400;
                    }
                    if (initialSize == 0) {
                        this.size = 80;
                    }
                    this.movementFlags = 550502;
                    return;
                }
                case 5: {
                    if (initialValue == 0) {
                        this.baseValue = 50;
                    }
                    if (initialSize == 0) {
                        this.size = 20;
                    }
                    this.movementFlags = 235929;
                    return;
                }
                case 6: {
                    if (initialValue == 0) {
                        this.baseValue = 75;
                    }
                    if (initialSize == 0) {
                        this.size = 15;
                    }
                    this.movementFlags = 361758;
                    return;
                }
                case 7: {
                    if (initialValue == 0) {
                        this.baseValue = 65;
                    }
                    if (initialSize == 0) {
                        this.size = 13;
                    }
                    this.movementFlags = 361758;
                    return;
                }
                case 8: {
                    if (initialValue == 0) {
                        this.baseValue = 50;
                    }
                    if (initialSize == 0) {
                        this.size = 13;
                    }
                    this.movementFlags = 440401;
                    return;
                }
                case 9: {
                    if (initialValue == 0) {
                        this.baseValue = 60;
                    }
                    if (initialSize == 0) {
                        this.size = 12;
                    }
                    this.movementFlags = 267386;
                    return;
                }
                case 10: {
                    if (initialValue == 0) {
                        this.baseValue = 50;
                    }
                    if (initialSize == 0) {
                        this.size = 12;
                    }
                    this.movementFlags = 267386;
                    return;
                }
                case 11: {
                    if (initialValue == 0) {
                        this.baseValue = 40;
                    }
                    if (initialSize == 0) {
                        this.size = 11;
                    }
                    this.movementFlags = 393216;
                    return;
                }
                case 13: {
                    if (initialValue == 0) {
                        this.baseValue = 3000;
                    }
                    if (initialSize == 0) {
                        this.size = 40;
                    }
                    this.movementFlags = 314572;
                    return;
                }
                case 14: {
                    if (initialValue == 0) {
                        this.baseValue = 2000;
                    }
                    if (initialSize == 0) {
                        this.size = 40;
                    }
                    this.movementFlags = 314572;
                    return;
                }
                case 15: {
                    if (initialValue == 0) {
                        this.baseValue = 1600;
                    }
                    if (initialSize == 0) {
                        this.size = 40;
                    }
                    this.movementFlags = 550502;
                    return;
                }
                // Reached by type 12 and any unlisted type; unlike the cases above it tests the
                // fields themselves, not the arguments, and falls back to a value of 1.
                default: {
                    if (this.baseValue == 0) {
                        this.baseValue = 1;
                    }
                    if (this.size == 0) {
                        this.size = 0;
                    }
                    this.movementFlags = 262144;
                    break;
                }
            }
        }
    }

    /**
     * Reads only typeId, not baseValue, so a record that stored its own value still gets the
     * type's table figure here; type 12 and unlisted types give 1.
     */
    public final int fullHealth() {
        switch (this.typeId) {
            default: {
                return 1;
            }
            case 1: {
                return 50;
            }
            case 2: {
                return 40;
            }
            case 3: {
                return 30;
            }
            case 4: {
                return 400;
            }
            case 5: {
                return 50;
            }
            case 6: {
                return 75;
            }
            case 7: {
                return 65;
            }
            case 8: {
                return 50;
            }
            case 9: {
                return 60;
            }
            case 10: {
                return 50;
            }
            case 11: {
                return 40;
            }
            case 13: {
                return 3000;
            }
            case 14: {
                return 2000;
            }
            case 15: {
                return 1600;
            }
        }
    }

    /**
     * Types come in groups that share a box with getBoundHeight: 1, 6, 9 give 48 by 72; 2, 7, 10
     * give 108 by 162; 3, 8, 11 give 96 by 144. The other types are listed one by one, and every
     * remaining type gets 24 by 36. Keep the case groups of the two methods aligned when adding a
     * type.
     */
    public final int getBoundWidth() {
        switch (this.typeId) {
            default: {
                return 24;
            }
            case 1:
            case 6:
            case 9: {
                return 48;
            }
            case 2:
            case 7:
            case 10: {
                return 108;
            }
            case 3:
            case 8:
            case 11: {
                return 96;
            }
            case 4: {
                return 72;
            }
            case 13: {
                return 72;
            }
            case 14: {
                return 60;
            }
            case 15: {
                return 120;
            }
            case 5: {
                return 120;
            }
        }
    }

    /**
     * Pairs with getBoundWidth case for case; type 5 is the only one wider than tall, at 120 by
     * 48.
     */
    public final int getBoundHeight() {
        switch (this.typeId) {
            default: {
                return 36;
            }
            case 1:
            case 6:
            case 9: {
                return 72;
            }
            case 2:
            case 7:
            case 10: {
                return 162;
            }
            case 3:
            case 8:
            case 11: {
                return 144;
            }
            case 4: {
                return 120;
            }
            case 13: {
                return 120;
            }
            case 14: {
                return 60;
            }
            case 15: {
                return 144;
            }
            case 5: {
                return 48;
            }
        }
    }

    /**
     * Types 12 to 15 and unlisted ones fall to 5. For every type the value is at most
     * getChaseRange, and it is equal for types 4, 5, 8 and 11 and for the default.
     */
    public final short attackRange() {
        switch (this.typeId) {
            default: {
                return 5;
            }
            case 1: {
                return 20;
            }
            case 2: {
                return 40;
            }
            case 3: {
                return 20;
            }
            case 4: {
                return 50;
            }
            case 5: {
                return 50;
            }
            case 6: {
                return 20;
            }
            case 7: {
                return 40;
            }
            case 8: {
                return 20;
            }
            case 9: {
                return 20;
            }
            case 10: {
                return 40;
            }
            case 11: {
                return 20;
            }
        }
    }

    /**
     * Types 2, 7 and 10 reach 70, the widest chase in the table.
     */
    public final short getChaseRange() {
        switch (this.typeId) {
            default: {
                return 5;
            }
            case 1: {
                return 25;
            }
            case 2: {
                return 70;
            }
            case 3: {
                return 25;
            }
            case 4: {
                return 50;
            }
            case 5: {
                return 50;
            }
            case 6: {
                return 25;
            }
            case 7: {
                return 70;
            }
            case 8: {
                return 20;
            }
            case 9: {
                return 25;
            }
            case 10: {
                return 70;
            }
            case 11: {
                return 20;
            }
        }
    }

    /**
     * Health and mana that a defeated enemy's pickup gives: half of the type's full health.
     */
    public final short healthDrop() {
        return (short) (this.fullHealth() / 2);
    }

    /**
     * Same formula as healthDrop, so the two pickups are always equal. Integer division rounds
     * down: type 7 gives 65 / 2 = 32, and default types give 1 / 2 = 0.
     */
    public final short manaDrop() {
        return (short) (this.fullHealth() / 2);
    }

    /**
     * Does nothing while GameScreen.hpLocked is set. A negative amount lowers hp, and stats[5]
     * moves by the opposite of the change hp actually took; hp has no upper cap here.
     */
    public final void changeHp(final int amount) {
        if (GameScreen.hpLocked) {
            return;
        }
        this.hp += amount;
        GameScreen.stats[5] -= amount;
        // Overshoot below zero is added back to stats[5]. Example: hp 10 and amount -15 give hp -5
        // and a stats[5] rise of 15; adding the -5 leaves a rise of 10 in all, and hp is clamped
        // to 0.
        if (this.hp < 0) {
            GameScreen.stats[5] += this.hp;
            this.hp = 0;
        }
    }

    /**
     * x, y is the tip of the bubble's tail, and the box sits above it with a fixed inner width of
     * 96; lines are not wrapped here.
     */
    public final void drawMessage(final Painter g, final int x, int y) {
        if (this.messageLines == null) {
            return;
        }
        final int lineHeight = Text.getLineHeight(5);
        y -= lineHeight / 2;
        // keep the bubble from running off the top of the screen
        if (y - lineHeight * this.messageLines.length - 2 < 0) {
            // Because the top is negative, subtracting it moves y down by that amount and leaves
            // the top at exactly 0. Example: lineHeight 10, three lines and y 20 give top = 20 -
            // 30 - 2 = -12, so y becomes 32.
            y -= y - lineHeight * this.messageLines.length - 2;
        }
        // Black shapes are drawn first, then a white box and tail one unit smaller on top of them,
        // which leaves a one-unit black outline.
        g.setColor(0);
        g.fillRect(x - 47 - 2, y - lineHeight * this.messageLines.length - 2, 98, lineHeight * this.messageLines.length + 3);
        g.fillTriangle(x - 6 - 1, y, x + 6 + 1, y, x, y + 6 + 1);
        g.setColor(16777215);
        g.fillRect(x - 47 - 1, y - lineHeight * this.messageLines.length - 1, 96, lineHeight * this.messageLines.length + 1);
        g.fillTriangle(x - 6, y, x + 6, y, x, y + 6);
        g.setColor(0);
        // Text goes bottom-up: the last line is drawn first, one lineHeight above y, and each
        // earlier line one lineHeight higher than the one after it.
        int i = this.messageLines.length - 1;
        while (i >= 0) {
            y -= lineHeight;
            Text.drawString(5, this.messageLines[i], x, y, 17);
            --i;
        }
    }
}
