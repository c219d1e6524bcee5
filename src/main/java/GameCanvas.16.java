import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. Implements Runnable for the game thread.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static long frameTime;
    static long frameDelta;
    private static int[] scratchInts;

    private static boolean btnMenuHeld;
    public static int lastKeyCode;
    private static boolean inputLocked;
    private static boolean btnEscHeld;
    private static boolean btnNextHeld;
    private static boolean btnPrevHeld;
    private static boolean btnMigrateHeld;
    static int cameraMode2;
    private static int[] slotValues;
    private static Entity[] entities;
    private static Actor currentActor;

    // Game state variables
    private static int hudWidth;
    private static int hudHeight;
    private static int barIndex;
    private static int barCount;
    private static int barOffset;
    private static int barLength;
    private static int[] actionResults;
    private static int selectedIndex;
    static int activeLevel;

    /**
     * Moves the given actor for one frame: chases, circles or backs away
     * from the player and resolves collisions.
     * @param index not used
     * @param actor the actor to move
     * @return false when a walking actor out of reach has no path, true otherwise
     */
    static boolean moveActor(int index, Actor actor)
    {
        boolean result = true;
        // Only actors in state 5 move; any other state counts as success.
        if (actor.state != 5)
            return true;

        // Restore previous pos when the move collides
        int prevX = actor.position.x, prevY = actor.position.y;

        // ===== DISTANCE TO PLAYER =====
        int distPlayer = distanceSquared(player.position.x >> 14, player.position.y >> 14,
                                          actor.position.x >> 14, actor.position.y >> 14);

        boolean targetValid = Actor.canTarget(actor, player);
        // The range is 16 pixels plus hitbox 0's radius value. Actors with params[40] nonzero must
        // also be on the player's row.
        if (targetValid && isInRange(actor, player, 0, distPlayer, 16))
        {
            // Player within detection range
            if (actor.params[21] != -1)
            {
                // Has a slot - strategic combat
                assignSlot(0, actor, player);

                // Keep circling while the player stays at the registered target
                if (getLowBits(actor) == 2 &&
                    player.position.x == actor.params[22] &&
                    player.position.y == actor.params[23])
                {
                    int i1 = actor.params[30];
                    circleAround(actor, player.position.x, player.position.y, i1, distPlayer);
                }
                else
                {
                    // Ring bounds of the slot
                    int i           = actor.params[21];
                    int orbitPos    = 0;
                    if (i > 0)
                    {
                        for (int i1 = 0; i1 < i; i1++)
                        {
                            // The inner radius of slot i is the sum of the widths of slots 0 to
                            // i-1, read as unsigned bytes; slot 0 starts at radius 0.
                            orbitPos += attackStats[0][i1] & 0xFF;
                        }
                    }
                    // Example: widths 10 and 20 with slot 1 give orbitPos 10 and orbitStride 30,
                    // so orbit is 100 and strideSq 900. Both are squared pixels like distPlayer,
                    // so no square root is needed.
                    int orbitStride = orbitPos + (attackStats[0][i] & 0xFF);
                    int orbit = orbitPos * orbitPos;
                    int strideSq = orbitStride * orbitStride;

                    if (distPlayer < orbit)
                    {
                        // Inside orbit - back away
                        setLowBits(actor, 1);
                        moveTowards(actor, player.position.x, player.position.y, 1);
                    }
                    else if (distPlayer < strideSq)
                    {
                        // Inside final stride - circle around
                        setLowBits(actor, 2);
                        if (actor.params[40] == 0)
                        {
                            // Each frame in the band, a walking actor flips its circling direction
                            // whenever turnChance is positive.
                            int turnChance = nextRandom();
                            turnChance %= 2;
                            if (turnChance > 0)
                            {
                                actor.params[30] = -actor.params[30];
                            }
                        }
                        circleAround(actor, player.position.x, player.position.y, actor.params[30], distPlayer);
                    }
                    else
                    {
                        // Outside stride - approach
                        setLowBits(actor, 1);
                        moveTowards(actor, player.position.x, player.position.y, 0);
                    }
                }
            }
            else
            {
                // No slot yet - try to get one
                assignSlot(0, actor, player);

                // A value still at -1 means no slot in the group had room for params[13].
                if (actor.params[21] == -1)
                {
                    // Check whether the player is within reach
                    boolean playerInFront = isInRange(actor, player, 0, distPlayer, 0);

                    // Reset path
                    releasePath(actor.params[48]);
                    actor.params[48] = -1;

                    if (playerInFront)
                        moveTowards(actor, player.position.x, player.position.y, 1);
                }
            }
        }
        else
        {
            // Player not in range - leave the slot
            if (actor.params[21] != -1)
            {
                enqueueRecord(0, actor.params[21], actor);
            }

            int x = player.position.x, y = player.position.y;

            if ((actor.params[40] == 0) &&
                (cameraMode2 == 0))
            {
                // find path to player
                int trgWaypoint = actor.params[48];
                if (trgWaypoint < 0)
                {
                    aimAt(actor, x, y, 1);
                    // Half of the value that isInRange adds as hitbox 0's radius.
                    int reach = hitboxes[0][2] >> 1;
                    int ex = x + actor.params[19] * reach;
                    int ey = y + actor.params[20] * reach;
                    int ox = x, oy = y;

                    // Randomly aim at a point beside the player
                    switch (nextRandom() % 3)
                    {
                    case 0:
                        x = ox + (ey - oy);
                        y = oy - (ex - ox);
                        break;
                    case 1:
                        x = ox - (ey - oy);
                        y = oy + (ex - ox);
                        break;
                    default:
                        break;
                    }
                    actor.params[48] = findPath(actor.position.x >> 14,
                                                actor.position.y >> 14,
                                                actor.params[16],
                                                x >> 14,
                                                y >> 14);
                }
                else
                {
                    // Waypoints are pixel coordinates, shifted by 14 when steering below. Dividing
                    // by 16 compares cells, not exact pixels.
                    int tx = getCurrentX(trgWaypoint) / 16;
                    int ty = getCurrentY(trgWaypoint) / 16;

                    boolean wpFinished = false;
                    // advanceStep runs only once the actor stands in the waypoint's 16-pixel cell.
                    // Its result is kept in wpFinished so the released path is not read again
                    // below.
                    if ((tx == (actor.position.x >> 14) / 16) &&
                        (ty == (actor.position.y >> 14) / 16) &&
                        (wpFinished = advanceStep(trgWaypoint)))
                    {
                        releasePath(trgWaypoint);
                        actor.params[48] = -1;
                    }
                    if (!wpFinished)
                    {
                        aimAt(actor, getCurrentX(trgWaypoint) << 14, getCurrentY(trgWaypoint) << 14, 0);
                        advance(actor, getUnsignedShort(actor.params[3], 20));
                    }
                }
            }
            else
            {
                advance(actor, getUnsignedShort(actor.params[3], 20));
            }

            // A walking actor that ends the frame without a path makes moveActor return false.
            // This also happens when pathing was skipped because cameraMode2 is nonzero.
            if ((actor.params[40] == 0) &&
                (actor.params[48] < 0))
            {
                result = false;
            }
        }

        // ----- Collision resolution -----
        if (actor.params[40] == 0)
        {
            boolean hit1 = Actor.hitsWall(actor);
            boolean hit2 = Actor.overlaps(actor, player);

            if ((hit1) || (hit2))
            {
                actor.position.x = prevX;
                actor.position.y = prevY;
                // The path is dropped so the next frame plans again from the restored position.
                releasePath(actor.params[48]);
                actor.params[48] = -1;

                if (getLowBits(actor) != 2)
                {
                    // Try a sidestep in each direction, starting on the main heading axis
                    int i  = 0;
                    int hx = actor.params[19];
                    int hy = actor.params[20];
                    // A mainly horizontal heading starts at case 0, whose first two tries move
                    // vertically; a mainly vertical one starts at case 2 and tries horizontal
                    // moves first. A zero heading starts at 0.
                    if (abs(hx) >= abs(hy))
                    {
                        if (hx != 0)
                            i   = 0;
                    }
                    else if (hy != 0)
                    {
                        i   = 2;
                    }

                    int tick = (int)frameDelta;
                    int dx = 0;
                    int dy = 0;
                    // Speed is shifted into position units and scaled by frameDelta per 1000
                    // ticks, as in advance.
                    int sv = getUnsignedShort(actor.params[3], 20) << 14;
                    // dx and dy are not reset between tries, so after the two tries on one axis
                    // the later tries keep that axis's last offset too. When no try is free, the
                    // actor stays at its previous position.
                    for (int dir = i; dir < i + 4; dir++)
                    {
                        switch (dir % 4)
                        {
                        case 0:
                            dy  = -(sv * tick / 1000);
                            break;
                        case 1:
                            dy  = sv * tick / 1000;
                            break;
                        case 2:
                            dx  = sv * tick / 1000;
                            break;
                        case 3:
                            dx  = -(sv * tick / 1000);
                            break;
                        default:
                            break;
                        }
                        actor.position.x += dx;
                        actor.position.y += dy;

                        if (!Actor.hitsWall(actor) && !Actor.overlaps(actor, player))
                            break;

                        actor.position.x   = prevX;
                        actor.position.y   = prevY;
                    }
                }
                else
                {
                    // Change circling direction
                    actor.params[30] = -actor.params[30];
                }
            }
        }
        else
        {
            // For on-air actors, check overlap with the player's cells
            int blocked = 0;
            if (isAligned(actor, player) &&
                player.state == 0)
            {
                int left = (player.position.x >> 14) - Actor.boxOffset;
                int right = left + Actor.boxWidth - 1;
                // The player's box is widened to whole 16-pixel cells. Example: x 40, boxOffset 8
                // and boxWidth 16 give left 32, right 47, cellLeft 32 and cellRight 48; the
                // compares below are inclusive.
                int cellLeft = left / 16 << 4;
                int cellRight = (right / 16 << 4) + 16;

                int width = getUnsignedShort(actor.params[3], 33);
                int actorLeft = (actor.position.x >> 14) - (width >> 1);
                int actorRight = actorLeft + width - 1;

                // Only the actor's two edges are tested against the cell span.
                if ((actorLeft >= cellLeft && actorLeft <= cellRight) ||
                    (actorRight >= cellLeft && actorRight <= cellRight))
                {
                    blocked = 1;
                }
            }
            int impactMask = 0;
            if ((actor.params[18] & 0x10000) != 0)
            {
                impactMask = 0x10;
            }

            // Only x is restored and the x heading mirrored, so a blocked actor turns back along
            // its row.
            if ((blocked != 0) ||
                (Actor.collides(actor, impactMask)) ||
                Actor.outOfBounds(actor))
            {
                actor.position.x   = prevX;
                actor.params[19] = -actor.params[19];
            }
        }

        // --------------------------------
        // Set facing and animation
        // --------------------------------
        if (actor.params[40] == 0)
        {
            int dx = player.position.x - actor.position.x;
            int dy = player.position.y - actor.position.y;

            // Ties go to the horizontal facing codes. params[16] is also handed to findPath.
            if (abs(dx) < abs(dy))
            {
                if (dy < 0)
                    actor.params[16]   = 258;
                else
                    actor.params[16]   = 16388;
            }
            else
            {
                if (dx < 0)
                    actor.params[16]   = 1032;
                else
                    actor.params[16]   = 4112;
            }

            Actor.updateAnimation(actor);
        }
        else
        {
            // Face the player when on the same row, else the heading
            boolean alignedX = isAligned(actor, player);
            if (alignedX)
            {
                int dx = (player.position.x - actor.position.x);
                if (dx >= 0)
                {
                    actor.params[16]   = 4112;
                }
                else
                {
                    actor.params[16]   = 1032;
                }
            }
            else
            {
                if (actor.params[19] >= 0)
                {
                    actor.params[16]   = 4112;
                }
                else
                {
                    actor.params[16]   = 1032;
                }
            }
            Actor.updateAnimation(actor);
        }

        // Clear flag bit 16
        int     mask    = 0x10000;
        // The mask still equals 0x10000 after & ~0xFFFF, so only bit 16 of params[18] clears. That
        // bit chose the impact mask for this frame's move above, so it has to be cleared after the
        // collision step, not before it.
        actor.params[18] &= ~(mask & ~0xFFFF);

        return result;
    }

    /**
     * Releases the actor's slot and queues the slot's occupancy to be freed
     * by a timer; without a free timer the occupancy is freed at once.
     *
     * @param type      the slot group
     * @param target    the slot index
     * @param actor     the actor leaving the slot
     */
    static void enqueueRecord(int type, int target, Actor actor)
    {
        actor.params[21] = -1;
        setLowBits(actor, 0);

        int val    = actor.params[13];
        int tg      = target;
        int tp      = type;
        int slot;

        // Find a free queue entry
        for (slot = 0; slot < inventory.length && inventory[slot] != -1; slot += 4)
        {
        }

        // When every entry is taken, nothing is queued and animData is not lowered, so the
        // occupancy stays on the slot.
        if (slot < inventory.length)
        {
            int ukey    = allocTimer();
            if (ukey < 0)
            {
                // Free the occupancy right away
                animData[tp][tg]   = (byte)((animData[tp][tg] & 0xFF) - val);
                return;
            }

            inventory[slot]        = (byte)tp;
            inventory[slot + 1]    = (byte)tg;
            inventory[slot + 2]    = (byte)val;
            inventory[slot + 3]    = (byte)ukey;
            // musicTempo grows by one for each queued entry.
            musicTempo++;
        }
    }

    /** Assigns the given actor to the first slot with room
     *
     * @param type      the slot group
     * @param actor     the actor itself
     * @param target    the target actor
     */
    private static void assignSlot(int type, Actor actor, Actor target)
    {
        int ssz = (maxActors[type] & 0xFF);
        if (actor.params[21] != -1)
        {
            // An actor that already holds slot k searches only slots 0 to k-1. Inner rings sum
            // fewer widths, so a held slot can only be traded for one closer to the target, never
            // for an outer one.
            ssz   = actor.params[21];
        }

        for (int i = 0; i < ssz; i++)
        {
            boolean eligible;

            if (actor.params[40] == 0)
            {
                // The slot fits when its occupancy plus this actor's params[13] stays within the
                // capacity in fontGlyphs.
                eligible = (((animData[type][i] & 0xFF) + actor.params[13]) <=
                             (fontGlyphs[type][i] & 0xFF));
            }
            else
            {
                boolean fits = (((animData[type][i] & 0xFF) + actor.params[13]) <=
                                 (fontGlyphs[type][i] & 0xFF));
                boolean alignedX = isAligned(actor, target);
                eligible = fits && (alignedX);
            }

            if (eligible)
            {
                // Remove actor from its previous slot
                if (actor.params[21] != -1)
                {
                    // enqueueRecord reads the old slot index and then sets params[21] to -1 and
                    // the low bits to 0, so it must run before the new index and low bits are
                    // written below.
                    enqueueRecord(type, actor.params[21], actor);
                }
                // Remove waypoint
                releasePath(actor.params[48]);
                actor.params[48] = -1;
                // Register the actor on the slot
                actor.params[21] = i;
                setLowBits(actor, 1);
                animData[type][i] = (byte)((animData[type][i] & 0xFF) + actor.params[13]);
                return;
            }
        }
    }

    /**
     * Computes the normalized heading toward (or away from) a point.
     *
     * @param actor    the actor that is currently adjusting its heading
     * @param x        target x
     * @param y        target y
     * @param xIndex   the parameter index of the x heading
     * @param yIndex   the parameter index of the y heading
     * @param absolute when bit 0 is set, heads away from the point
     */
    static void setHeading(Actor actor,
                           int x, int y,
                           int xIndex, int yIndex,
                           int absolute)
    {
        int dx, dy;

        if ((absolute & 0x1) != 0)
        {
            dx = (actor.position.x - x) >> 14;
            dy = (actor.position.y - y) >> 14;
        }
        else
        {
            dx = (x - actor.position.x) >> 14;
            dy = (y - actor.position.y) >> 14;
        }

        // Compute the vector length, scaling large values down
        int len     = dx * dx + dy * dy;
        int shift   = 0;
        // Past 32000, len is divided by 1024 and the root is multiplied by 32, since 32 * 32 =
        // 1024. Example: dx 300 and dy 400 give len 250000, shifted to 244, so vlen reflects about
        // sqrt(244) * 32, roughly 500. From 32768000 (32000 * 1024) up, dx and dy are zeroed and
        // the heading becomes zero.
        if (len > 32000)
        {
            if (len < 32768000)
            {
                len >>= 10;
                shift   = 5;
            }
            else
            {
                dx      = 0;
                dy      = 0;
                len     = 1;
            }
        }
        int vlen    = sqrtFixed(len, true) << shift;

        // Update the normalized heading values
        actor.params[xIndex] = (int)(((long)dx << 28) / vlen);
        actor.params[yIndex] = (int)(((long)dy << 28) / vlen);
    }

    /** Moves the given actor along its heading
     *
     * @param actor     the actor to be moved
     * @param velocity  the movement velocity
     */
    static void advance(Actor actor, int velocity)
    {
        int tick = (int)frameDelta;
        // Heading components use 1 << 14 as one unit, as setFacing writes. Example: heading 16384,
        // velocity 60 and tick 50 give dx = 16384 * 60 * 50 / 1000 = 49152, which is three pixels
        // in position units.
        int dx = actor.params[19] * velocity * tick / 1000;
        int dy = actor.params[20] * velocity * tick / 1000;

        // In constrained motion, keep the actor on its row
        if (actor.params[40] == 2)
            dy  = 0;
        actor.position.x += dx;
        actor.position.y += dy;
    }

    /** Moves the given actor toward (or away from) the given location
     *
     * @param actor     the actor to be moved
     * @param x         the target x location
     * @param y         the target y location
     * @param absolute  when bit 0 is set, moves away from the location
     */
    private static void moveTowards(Actor actor, int x, int y, int absolute)
    {
        aimAt(actor, x, y, absolute);
        advance(actor, getUnsignedShort(actor.params[3], 20));
    }

    /**
     * Registers the circling center, its polar angle and the orbit radius.
     *
     * @param actor     the circling actor
     * @param x         x coordinate
     * @param y         y coordinate
     * @param distance  squared distance to the center
     */
    static void setTarget(Actor actor, int x, int y, int distance)
    {
        actor.params[22] = x;
        actor.params[23] = y;
        // Compute the polar angle of the location vector
        int angle = atan2Fixed((actor.position.x - x) >> 14,
                               (actor.position.y - y) >> 14);
        actor.params[24] = angle;
        // This uses the same scaling as setHeading. For a squared distance of 32768000 or more,
        // params[27] keeps its previous value.
        if (distance > 32000)
        {
            if (distance < 32768000)
            {
                actor.params[27] = sqrtFixed(distance >> 10, true);
                actor.params[27] <<= 5;
                actor.params[27] >>= 14;
                return;
            }
        }
        else
        {
            actor.params[27] = sqrtFixed(distance, true) >> 14;
        }
    }

    /** Checks if the target is within the given range of the actor
     *
     * @param actor         the actor
     * @param target        the target actor
     * @param playerHitbox  hitbox index whose radius is added to the range
     * @param distance      current squared distance
     * @param inRange       the range to check
     * @return boolean
     */
    private static boolean isInRange(Actor actor, Actor target,
                                     int playerHitbox, int distance,
                                     int inRange)
    {
        // Range grows by the hitbox radius
        if (actor.params[40] == 0)
        {
            inRange += (hitboxes[playerHitbox][2]);
            return distance <= inRange * inRange;
        }
        else
        {
            inRange += (hitboxes[playerHitbox][2]);
            // Consider alignment
            boolean inRangeX    = (distance <= inRange * inRange);

            boolean alignedX = isAligned(actor, target);
            return inRangeX && (alignedX);
        }
    }

    /** Sets the actor's heading toward (or away from) a location.
     *
     * @param actor     the actor to aim
     * @param x         the target x location
     * @param y         the target y location
     * @param absolute  when bit 0 is set, aims away from the location
     */
    static void aimAt(Actor actor, int x, int y,
                      int absolute)
    {
        if (actor.params[40] == 0)
        {
            setHeading(actor, x, y, 19, 20, absolute);
            return;
        }
        setFacing(actor, x, 19, 20, absolute);
    }

    /**
     * Moves the actor on a wobbling orbit around the given point
     * @param actor      the actor to move
     * @param px         the x location to circle around
     * @param py         the y location to circle around
     * @param percentage the angular speed factor
     * @param distance   the squared distance of the actor to the point
     */
    private static void circleAround(Actor actor, int px, int py, int percentage, int distance)
    {
        if (actor.params[40] == 0)
        {
            // New center - restart the orbit
            if ((px != actor.params[22]) ||
                (py != actor.params[23]))
            {
                int stride = distance;
                setTarget(actor, px, py, stride);
                // The wobble restarts at a random phase with zero amplitude.
                actor.params[25] = (nextRandom() % 360) << 14;
                actor.params[26] = 0;
            }

            // Orbit radius
            int len = actor.params[27];
            // Raising a radius below 1 keeps the divisor of the angle step from being 0.
            if (len < 1)
                len = 1;
            // Compute the angle step based on the movement speed
            int anglescew = (percentage * 360 << 14) / ((len * 102940) >> 14);

            // Advance the orbit angle
            int o2 = actor.params[24];
            int tick = (int)frameDelta;
            o2 += anglescew * tick / 1000;
            actor.params[24]   = o2;

            // Place the actor on the circle
            actor.position.x = px + (len * Fx_Sin(o2 >> 14) << 6);
            actor.position.y = py + (len * Fx_Sin(90 - (o2 >> 14)) << 6);

            // Add the wobble offset
            int skewx = (actor.params[26] >> 14) * Fx_Sin(90 - (actor.params[25] >> 14)) << 6;

            // The same offset goes to x and y, so the wobble runs along a diagonal.
            actor.position.x += skewx;
            actor.position.y += skewx;
            // The wobble amplitude has 14 fraction bits. It grows by 163840 (10 << 14) per 1000
            // ticks and is capped at 131072 (8 << 14).
            if (actor.params[26] < 131072)
            {
                actor.params[26] += tick * 163840 / 1000;
                if (actor.params[26] > 131072)
                    actor.params[26]   = 131072;
            }

            // Advance the wobble angle, wrapping at 360 degrees
            actor.params[25] += tick * 2048000 / 1000;
            if (actor.params[25] > 5898240)
                actor.params[25] -= 5898240;
            return;
        }

        // Clearing the center makes a later circling call start a fresh orbit. Here percentage is
        // used directly as the speed along the heading.
        actor.params[22] = -1;
        actor.params[23] = -1;
        advance(actor, percentage);
    }

    /**
     * Checks if the two actors lay on the same row. A target in state 0
     * only counts while the player state is not 10, or is 10 with
     * sub-state 3 or 6.
     *
     * @param actor1    first actor
     * @param actor2    second actor
     * @return boolean
     */
    private static boolean isAligned(Actor actor1, Actor actor2)
    {
        if ((actor1.position.y >> 14) == (actor2.position.y >> 14)
                && (actor2.state != 0 || Actor.playerState != 10
                    || Actor.playerState == 10
                       && (Actor.playerSubState == 3 || Actor.playerSubState == 6)))
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the actor's heading to east or west, depending on the location
     *
     * @param actor the actor to aim with
     * @param x     x location
     * @param tidx  target parameter index for the x heading
     * @param tidy  target parameter index for the y heading
     * @param how   when bit 0 is set, faces away from the location
     */
    private static void setFacing(Actor actor,
                                  int x,
                                  int tidx,
                                  int tidy,
                                  int how)
    {
        int norm;
        if (actor.position.x > x)
            norm    = -1;
        else
            norm    = 1;
        // Bit 0 flips the sign. An actor exactly at x faces east (+1).
        if ((how & 1) != 0)
            norm    = -norm;
        // The y component is zeroed, so these actors only ever get horizontal headings.
        actor.params[tidx]   = (norm << 14);
        actor.params[tidy]   = 0;
    }

    /** Creates an empty settings record. */
    private static void initSettings()
    {
        // Bytes 7 to 11 hold the level, the two options and optionValue as a short at 10.
        settingsData = new byte[12];
        for (int i = 0; i < settingsData.length; i++)
        {
            settingsData[i] = 0;
        }
    }

    /** Sets a settings flag and stores the active level with it. */
    static void setSettingFlag(int flag, int value)
    {
        settingsData[flag] = 1;
        // Every flag write also stores activeLevel, so the saved level follows the last flag set.
        settingsData[7] = (byte) activeLevel;
    }

    static boolean isSettingFlagSet(int flag)
    {
        if (settingsData[flag] == 1)
        {
            return true;
        }
        return false;
    }

    /** Writes the options into the settings record and stores it. */
    private static void saveSettings(boolean reset)
    {
        if (reset || settingsData == null)
        {
            initSettings();
        }
        settingsData[8] = (byte) Actor.firstOption;
        settingsData[9] = (byte) Actor.secondOption;
        putShort(settingsData, 10, (short) Actor.optionValue);
        if (isInGame)
        {
            writeRecord(5, settingsData);
        }
    }

    /** Reads the settings record, creating it when missing. */
    private static void loadSettings()
    {
        // Only a 12-byte record is applied. When configBytes[4] is 2, the stored optionValue is
        // dropped in favour of the reset options.
        if (isInGame && (settingsData = readRecord(5)) != null && settingsData.length == 12)
        {
            activeLevel = settingsData[7];
            Actor.firstOption = settingsData[8];
            Actor.secondOption = settingsData[9];
            if (configBytes[4] != 2)
            {
                Actor.optionValue = getShort(settingsData, 10);
            }
            else
            {
                Actor.resetOptions();
            }
        }
        // saveSettings(true) runs only when nothing was read, so an existing record is not
        // overwritten here.
        if (settingsData == null)
        {
            saveSettings(true);
        }
    }

    private static void clearMenuFlags()
    {
        for (int i = 0; i < menuFlags.length; i++)
        {
            // -1 marks a free entry; registerEvent fills the first negative one.
            menuFlags[i] = -1;
        }
    }

    /**
     * Records every entry with the given id in the current level's
     * 20-entry block of menu flags.
     */
    private static void registerEvent(int id)
    {
        int start = 20 * levelIndex;
        int end = 20 * (levelIndex + 1);
        for (int i = 0; i < dialogWidths.length; i++)
        {
            if (dialogWidths[i] == id)
            {
                // The scan stops at the first negative entry, which it fills, or at one already
                // holding i. Each index is therefore stored once per level, and a full block of 20
                // leaves it out.
                for (int j = start; j < menuFlags.length && j < end && menuFlags[j] != (byte) i; j++)
                {
                    if (menuFlags[j] < 0)
                    {
                        menuFlags[j] = (byte) i;
                        break;
                    }
                }
                // This runs for every match, even when the block had no room.
                if (flagValues[i] == 1)
                {
                    updateState(false, false);
                    actionResults[0] = 1;
                }
            }
        }
    }

    static boolean isResetPending()
    {
        if (resetTimer == 1)
        {
            return true;
        }
        return false;
    }

    /** Loads the progress record, creating the store when it is missing. */
    private static void loadProgress()
    {
        if (isInGame)
        {
            bulletData = readRecord(1);
        }
        if (bulletData == null)
        {
            RecordStore store = null;
            try
            {
                // MIDP record ids start at 1, so a new store gets ids 1 to 5. Failures are
                // ignored, and the store is still closed.
                if ((store = RecordStore.openRecordStore("a", true)).getNumRecords() == 0)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        store.addRecord(emptyRecord, 0, 1);
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // Defaults are written from the current field values before resetGameData runs.
            saveProgress();
            resetGameData();
            return;
        }
        // The layout is five header bytes (reset timer, level, difficulty, configBytes[0], hints
        // flag) followed by eight bytes of saveData2. The record must hold at least 13 bytes.
        int pos = 0;
        resetTimer = bulletData[pos++] & 0xff;
        levelIndex = bulletData[pos++] & 0xff;
        difficulty = bulletData[pos++] & 0xff;
        configBytes[0] = bulletData[pos++];
        hintsHidden = (bulletData[pos++] & 0xff) == 1;
        for (int i = 0; i < 8; i++)
        {
            saveData2[i] = bulletData[pos++];
        }
    }

    /** Writes the progress record. */
    private static void saveProgress()
    {
        if (bulletData == null)
        {
            // 17 bytes are allocated, but only the first 13 are written here.
            bulletData = new byte[17];
        }
        int pos = 0;
        bulletData[pos++] = (byte) resetTimer;
        bulletData[pos++] = (byte) levelIndex;
        bulletData[pos++] = (byte) difficulty;
        bulletData[pos++] = configBytes[0];
        bulletData[pos++] = (byte) (hintsHidden ? 1 : 0);
        for (int i = 0; i < 8; i++)
        {
            bulletData[pos++] = saveData2[i];
        }
        if (isInGame)
        {
            writeRecord(1, bulletData);
        }
    }

    /** Reloads only the eight saved bytes after the five header bytes. */
    private static void reloadSaveFlags()
    {
        if ((bulletData = readRecord(1)) == null)
        {
            return;
        }
        // The five header bytes are skipped, so the header fields stay as they are.
        int pos = 5;
        for (int i = 0; i < 8; i++)
        {
            saveData2[i] = bulletData[pos++];
        }
    }

    private static Actor[] actors4;
    static Actor[] actors2;
    static Actor player;

    private static short[][] tileMap;
    static byte[] actionTable;
    private static int[][] frameTable;
    private static int levelIndex;
    private static int difficulty;
    static byte[] configBytes;
    private static byte[] saveData2;
    private static short[] spawnTable;
    private static short[][] actionTable2;

    private static byte[] maxActors;
    private static byte[][] fontGlyphs;
    private static byte[][] animData;
    private static byte[][] attackStats;
    private static int[][] hitboxes;
    private static byte[] inventory;
    private static int musicTempo;

    private static byte[] settingsData;
    private static short[] dialogWidths;
    private static byte[] flagValues;
    private static byte[] menuFlags;
    private static byte[] bulletData;

    private static int resetTimer;
    private static boolean isInGame;
    private static boolean hintsHidden;
    private static InputStream resourceStream;

    private static final byte[] emptyRecord;

    private static RecordStore saveStore;
    private static Display display;

}
