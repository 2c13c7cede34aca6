/*
 * Holds a battle unit's state: owner, health, position, teleport, EMP and UV counters, capture
 * progress, veterancy and actions left this turn, along with its view and skeletal animation
 * objects. Every action check (canMove, canAttack, canTeleport and the rest) first goes through
 * the private canPerform, then adds its own rules. Veterancy points set the level through
 * updateVeteranLevel, and the level sets maximum health and the bonus. Drawing follows two paths:
 * getView keeps an AnimPlayer matched to the race animation and sprite state, and in ogresMode
 * initSprites builds skeletons and a SpritePlayer that playAnimation drives.
 */
package app.battle;

import action.Action;
import anim.AnimPlayer;
import anim.Animation;
import anim.BoxFrame;
import app.animation.OverlayCache;
import app.animation.SpritePlayer;
import app.animation.ScaledSprite;
import app.config.GameConfig;
import app.level2.TileType;
import app.level2.Tile;
import app.maps.ColorScheme;
import app.ui3.UiFactory;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.Skeleton;
import calnenix.CalneNixCanvas;

/**
 * Implements PositionProvider through position(), which returns the same mutable field that
 * getCell and getPosition return.
 */
public class WarUnit implements PositionProvider
{
    /** See {@link #trackingId}. Used to create {@link #trackingId}s. */
    private static int nextTrackingId = 1;

    /** A sequential identifier for tracking this unit. */
    public int trackingId;

    /** The type of this unit. */
    public UnitType type;

    /** The game player index currently controlling this unit. */
    public short owner;

    /** The health of this unit. */
    public int health;

    /** The position of this unit. */
    public HexPosition position;

    /** The remaining turns of the teleport cooldown. */
    public byte teleportCooldown;

    /** The remaining turns until the teleport action can be used again. */
    public byte teleportRecharging;

    /** The remaining turns of being affected by an EMP. */
    public byte empAffected;

    /** The remaining turns until the EMP action can be used again. */
    public byte empRecharging;

    /** The remaining turns until the UV action can be used again. */
    public byte uvRecharging;

    /** Whether this unit has been infected with the plague. */
    public boolean plagueInfected;

    /** The number of turns left to finish capturing a terrain
     * hex, or zero if not capturing. */
    public byte capturingCountdown;

    /** The number of actions this unit can do in this turn. */
    public byte remainingActions;

    /** The veterancy level of this unit (1 to 3). */
    private byte veteranLevel;

    /** The veterancy points of this unit. */
    public short veteranPoints;

    /** The current animation state, for animating this unit. */
    private UnitType.AnimationState state;

    /** The action this unit is taking part in. */
    public Action rules;

    /** Whether this unit is active. */
    private boolean active;

    public boolean flagged;
    public boolean ready;
    /**
     * Set by updatePriority from hasPriorityOver against the opponent's position; left unchanged
     * when the game reports no such position.
     */
    public boolean priority;
    /** The number of the variant of this unit's sprites. */
    public int variant = -1;
    /**
     * Starts empty; toString adds it whenever it is non-null, so an empty name still prints as
     * "name:".
     */
    public String name = "";

    /**
     * The main constructor sets this to true. isDrawn also requires isVisibleTo, so this flag
     * alone does not decide drawing.
     */
    public boolean visible;

    /**
     * Created by setVariant and cleared by refresh. getView builds it again lazily, but only when
     * a game is given.
     */
    private ScaledSprite view;

    /**
     * Stays -1 until initSprites runs, then holds the ordinal of the unit kind used to load the
     * sprite sheets.
     */
    public int unitTypeIndex = -1;

    /**
     * Skeleton built by initSprites from the standard sheet for this kind and variant, then
     * attached to animator.
     */
    public Skeleton baseFrame;

    /**
     * Skeleton built from the high-resolution sheet and attached to the same animator, so both
     * skeletons follow the same clips.
     */
    public Skeleton overlayFrame;

    /**
     * Null until initSprites runs with resources loaded. While it is null, playAnimation only
     * records the state and returns 0.
     */
    public SpritePlayer animator;

    /** Whether this unit just became inactive. */
    public boolean justDeactivated;
    
    public boolean canAttack(final Game game)
    {
        // canPerform runs first, so readiness, blocking and action-order rules apply before the
        // range test.
        boolean canDoAction = canPerform(Action.ActionType.ATTACK,
            game);
        if (!canDoAction)
        {
            return false;
        }
        // A type with zero attack range can never attack, even when the action itself is allowed.
        return type.getAttackRange()>0;
    }

    public boolean canAttackTarget(final HexPosition from,final Game game,
        final WarUnit defender,final HexPosition targetPosition)
    {
        // Checks one specific target. Blocked pairs fail, as do defender domains this type has no
        // attack value against. For an aquatic attacker in an underwater cell, the defender's
        // domain and the target terrain then decide. Every other attacker passes once those first
        // two checks pass.
        if (game.isAttackBlocked(this,defender))
        {
            return false;
        }
        final UnitType.Domain defenderDomain = 
            defender.type.domain;
        // attackByDomain is indexed by the domain's ordinal; a value of zero or less means this
        // type cannot hit that domain at all.
        if (this.type.attackByDomain[defenderDomain.ordinal()]<=0)
        {
            return false;
        }

        // Only an aquatic attacker whose from cell is under the surface is narrowed further; all
        // other attackers fall through to true.
        if (this.getDomain()==UnitType.Domain.AQUATIC
            && from.under)
        {

            switch(defenderDomain)
            {
                case AIR:
                    return this.type.canAttackFromUnderwater();
                case AQUATIC:
                    return true;
                default:
                {
                    // Terrain type 0 rules the attack out and types 7, 8, 10, 11 and 12 allow it;
                    // any other type depends on the target's layer. Example: terrain 9 with a
                    // surface target returns canAttackFromUnderwater(), while terrain 9 with an
                    // underwater target fails.
                    final byte defenderType = 
                        game.getTerrainType(targetPosition).typeId;
                    switch(defenderType)
                    {
                        case 0:
                            return false;
                        case 7:
                        case 8:
                        case 10:
                        case 11:
                        case 12:
                            return true;
                        default:
                            break;
                    }
                    if (!targetPosition.under)
                    {
                        return this.type.canAttackFromUnderwater();
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private boolean canPerform(final Action.ActionType action, final Game game)
    {
        // This is the shared gate for every action check. Steps run in order: blocking rules in
        // local or practice games, the action's under-surface requirement, readiness, a second
        // block check for ATTACK, per-action type rules, and finally the action count. With two or
        // more actions left, any action passes; with one left, the action must be able to follow
        // the previous one.
        if (game.isLocalOrPractice() && game.isActionBlocked(this,action))
        {
            return false;
        }
        // some actions are only possible underwater, others never underwater
        if (position.under)
        {
            if (action.fromUnderRequirement==Action.Requirement.REQUIRED)
            {
                return false;
            }
        }
        else
        {
            if (action.fromUnderRequirement==Action.Requirement.FORBIDDEN)
            {
                return false;
            }
        }
        if (!isReadyToAct())
        {
            return false;
        }
        // ATTACK is checked against isActionBlocked in every game mode, not only in local or
        // practice games.
        if (action==Action.ActionType.ATTACK)
        {
            if (game.isActionBlocked(this,action))
            {
                return false;
            }
        }

        // The unit's previous action decides both the warp and special-action shortcuts below and
        // the final canFollow test.
        final Action.ActionType lastActionType = game.getLastActionType(this);
        switch(action)
        {
            case REPAIR:
                if (this.type.getRepairRate()==0)
                {
                    return false;
                }
                break;
            case BURY:
                if (!this.type.canBury())
                {
                    return false;
                }
                break;
            case ATTACK:
            case ABILITY_DETONATE_EMP:
            case ABILITY_DETONATE_UV:
            case ABILITY_DELIVER_PLAGUE:
                // A warp-capable unit may attack or use one of these abilities right after moving,
                // bypassing both the action count and canFollow.
                if (this.type.hasWarpAbility())
                {
                    if (lastActionType==Action.ActionType.MOVE)
                    {
                        return true;
                    }
                }
                
                // Light ground units under the surface cannot attack or use these abilities; warp
                // units that have just moved have already returned true above.
                if (this.position.under
                    && this.type.domain==UnitType.Domain.GROUND_LIGHT
                )
                {
                    return false;
                }
                break;
            case MOVE:
                // Moving while under the surface needs a type that can bury.
                if (this.position.under && !this.type.canBury())
                {
                    return false;
                }
                // A unit whose type has special actions may move right after attacking, whatever
                // its remaining action count.
                if (this.hasSpecialAction() && lastActionType==Action.ActionType.ATTACK)
                {
                    return true;
                }
                break;
            default:
                break;
        }
        
        // Example: with 2 actions left any action passes; with 1 left, ATTACK after MOVE passes
        // only if ATTACK.canFollow(MOVE) is true. Zero actions never gets this far, because
        // isReadyToAct has already failed.
        if (this.getRemainingActions()>=2)
        {
            return true;
        }
        else
        {
            return action.canFollow(lastActionType);
        }
    }

    /** @return whether the other unit has the same owner as this unit. */
    public boolean isSameOwner(final WarUnit other)
    {
        // A null other counts as a different owner instead of throwing.
        if (other == null)
        {
            return false;
        }
        return owner==other.owner;
    }

    /** Adds the given amount of health to this unit, clamping it to its
     * maximum possible health.
     * @return how much health has been regained, after being clamped */
    public int addHealth(final int amount)
    {
        // Returns the amount actually applied. Example: health 9, maximum 10, amount 3 gives
        // health 10 and returns 1. A negative amount has no lower clamp, so it lowers health and
        // returns a negative number.
        final int healthBefore = health;
        health += amount;
        final short maxHealth = this.getMaxHealth();
        if (health > maxHealth)
        {
            // also clamp maximum health by veterancy
            health = maxHealth;
        }
        return health - healthBefore;
    }


    public boolean canEnterTile(final TileType tile)
    {
        // This is the same type test canBury applies to the tile under the unit.
        return this.type.acceptsTerrain(tile);
    }

    /** @return the maximum health this unit can have, upped by the veterancy. */
    public short getMaxHealth()
    {
        final byte veterankLevel = 
        getVeteranLevel();
        // Level 1, and any level other than 2 or 3, gives 10. Since addHealth clamps to this
        // value, raising the level raises the cap before any level-up healing.
        switch(veterankLevel)
        {
            case 1:
            default:
                return (short)10;
            case 2:
                return (short)11;
            case 3:
                return (short)12;
        }
    }

    /** Resets the remaining actions of this unit. */
    public void resetActions()
    {
        // The per-turn count comes from the type and is narrowed to byte.
        remainingActions = (byte) type.getActionsPerTurn();
    }

    public void setIdleState(Game game)
    {
        // Only brings the view in line with IDLE; the stored state field is not changed, so
        // getState still returns the previous state.
        this.getView(game, UnitType.AnimationState.IDLE);
    }

    public AnimPlayer getView(final Game game)
    {
        // Uses the stored state, which playAnimation updates.
        return this.getView(game,state);
    }

    /**
     * A unit made without its view gets one in its owner's colours on the first call of a game. The
     * view is reset only when the resource or animation index differs, so repeated calls do not
     * restart playback. The state passed in is not stored in this.state.
     */
    public AnimPlayer getView(final Game game,final
    UnitType.AnimationState state)
    {
        // With a null game and no view, nothing is built and null is returned.
        if (view == null && game != null)
        {
            setVariant(game.getColorScheme(this.owner).getIndex(), true);
        }
        if (view != null)
        {
            final Animation resource = this.getCanvas().unitResources.getRaceShader(this.type.race);
            // game may be null here; getVisualState then skips its water-cell check.
            final UnitType.SpriteState spriteState = this.getVisualState(game,state);
            final int currentAnimationIndex = this.type.kind.getAnimationIndex(spriteState);

            if (this.view.getAnimSet() !=
                resource || this.view.getAnimIndex() != currentAnimationIndex)
            {
                view.reset();
                view.setAnimSet(resource);
                view.setAnimIndex(currentAnimationIndex);
            }
        }
        return this.view;
    }

    public void copyFrom(final WarUnit other)
    {
        // Copies the game state plus a few display flags: active, visible, priority, name and
        // variant. It does not copy the view, skeletons, animator, rules, justDeactivated,
        // flagged, ready, selection or the other shown-state fields. trackingId is shared with the
        // source, and position refers to the same HexPosition object.
        this.trackingId=other.trackingId;
        this.type=other.type;
        this.owner=other.owner;
        this.health=other.health;
        this.position=other.position;
        this.teleportCooldown=other.teleportCooldown;
        this.teleportRecharging=other.teleportRecharging;
        this.empAffected=other.empAffected;
        this.empRecharging=other.empRecharging;
        this.uvRecharging=other.uvRecharging;
        this.plagueInfected=other.plagueInfected;
        this.capturingCountdown=other.capturingCountdown;
        this.remainingActions=other.remainingActions;
        this.veteranLevel=other.veteranLevel;
        this.veteranPoints=other.veteranPoints;
        this.state=other.state;
        this.active=other.active;
        this.visible=other.visible;
        this.priority=other.priority;
        this.name=other.name;
        this.variant=other.variant;
    }
    
    public WarUnit(final WarUnit unit,final boolean resource)
    {
        // With resource set, setVariant(…, true) always builds a fresh view for the copied
        // variant, and the idle view is then applied without a game. Without resource, the copy
        // has no view until one is created.
        this.copyFrom(unit);
        if (resource)
        {
            setVariant(unit.variant,true);
            this.setIdleState(null);
        }
    }

    /** Changes the capturing state of this unit.
     * @param countdown the time until capture completion */
    public void setCapturingCountdown(Game game, final byte countdown)
    {
        // A positive countdown switches to the CAPTURING animation, and zero or less switches to
        // IDLE; playAnimation also stores that state.
        this.capturingCountdown = countdown;
        //play the appropriate animation
        playState(
            game,
            countdown>0?UnitType.AnimationState.CAPTURING:UnitType.AnimationState.IDLE
        );
    }

    /** Sets the health of the unit.
     * @param health the health of the unit */
    public void setHealth(final int health)
    {
        // Unlike addHealth and takeDamage, no clamping is applied here.
        this.health = health;
    }

    /** Sets the variant for this unit, recreating its view when it changes.
     * @param variant the variant index of the sprites for this unit */
    public void setVariant(final int variant,final boolean isHost)
    {
        // Passing true for isHost forces a new view even when the variant is unchanged; the
        // constructors and getView pass true. Otherwise an unchanged variant keeps the existing
        // view.
        if (variant != this.variant || isHost)
        {
            this.variant = variant;
            this.view = UiFactory.getInstance2().createIconAt(this.type,this.variant);
        }
    }

    public boolean hasSpecialAction()
    {
        return this.type.getSpecialActionCount()>0;
    }

    public byte getVeteranLevel()
    {
        return veteranLevel;
    }

    public short getVeteranPoints()
    {
        return veteranPoints;
    }

    /** Changes the unit's veterancy level.
     * @param level the veterancy level of this unit, from 1 to 3 */
    public void setVeterancy(final short level)
    {
        // Sets the level and matching points. With base 5, level 3 sets 11 points and level 2 sets
        // 6. setVeterancyPoints then recomputes the level from those points, so the final level
        // also depends on AdConfig.veteranThreshold. Level 1 or lower leaves the points untouched.
        final short baseVeterancy=getVeterancyBase();
        if (level>=3)
        {
            this.veteranLevel=3;
            this.setVeterancyPoints((short)((baseVeterancy<<1)+1));
        }
        else if (level==2)
        {
            this.veteranLevel=2;
            this.setVeterancyPoints((short)(baseVeterancy+1));
        }
        else
        {
            this.veteranLevel=1;
        }
    }

    private void updateVeteranLevel()
    {
        // Level 3 needs base*2 + threshold points, and level 2 needs base + threshold. Example
        // with base 5 and threshold 1: 11 or more gives level 3, 6 to 10 gives level 2, fewer
        // gives level 1. Zero or negative points, or a base of zero or less, give level 1.
        final short baseVeterancy=getVeterancyBase();
        if (veteranPoints>0 && baseVeterancy>0)
        {
            if (veteranPoints>=(baseVeterancy<<1)
                +AdConfig.veteranThreshold)
            {
                veteranLevel=3;
            }
            else if (veteranPoints>=baseVeterancy+AdConfig.veteranThreshold)
            {
                veteranLevel=2;
            }
            else
            {
                veteranLevel=1;
            }
        }
        else
        {
            veteranLevel=1;
        }
    }

    /** @return the veteran points needed per veterancy level. */
    public short getVeterancyBase()
    {
        // Comes from the type, so all units of one type share the same thresholds.
        return type.getVeterancyBase();
    }
    
    /** Changes the veterancy points of this unit and updates its level.
     * @param points the new veterancy points to set */
    public void setVeterancyPoints(final short points)
    {
        veteranPoints = points;
        updateVeteranLevel();
    }

    /** Gives veterancy points to this unit for the given defender.
     * @param previousHealth compared with the defender's health
     * @param defender the unit that has been attacked */
    public void addVeterancy(int previousHealth,final WarUnit defender)
    {
        // Only units below level 3 gain points, and only when previousHealth is at least the
        // defender's current health.
        if (this.getVeteranLevel()<3)
        {
            if (previousHealth>=defender.getHealth())
            {
                final byte previousVeterankLevel=this.getVeteranLevel();
                // Points added are defender health times the type's veterancy value, divided by 10
                // and truncated. Example: health 7 and value 15 give 105 / 10 = 10.
                this.veteranPoints += (
                    defender.getHealth()*defender.type.getVeterancyValue())/10;
                // The level is updated before healing, so the raised maximum health is already in
                // place. Each level gained heals levelUpHealth, clamped by that maximum.
                this.updateVeteranLevel();
                if (this.getVeteranLevel()>previousVeterankLevel)
                {
                    this.addHealth(
                        (this.getVeteranLevel()-previousVeterankLevel)
                            *AdConfig.levelUpHealth);
                }
            }
        }
    }

    public void removeVeterancy(int previousHealth,final WarUnit defender)
    {
        // Subtracts what addVeterancy would add for the same health, with no level-3 guard and no
        // change to health. Points can go below zero, which updateVeteranLevel treats as level 1.
        // The level is recomputed even when nothing is subtracted.
        if (previousHealth>=defender.getHealth())
        {
            veteranPoints -=(defender.getHealth()*defender.type.getVeterancyValue())/10;
        }
        this.updateVeteranLevel();
    }

    public boolean isActive()
    {
        return this.active;
    }

    /** Resets the teleport cooldowns. */
    public void resetCooldowns()
    {
        // Only the teleport counters are reset; the EMP and UV counters are left as they are.
        teleportCooldown = 0;
        teleportRecharging = 0;
    }

    /** @return the icon frame used to represent this unit. */
    public BoxFrame getIcon(final Game game)
    {
        // Always asks for the GLOWING sprite state, lets the type resolve it for the current
        // position, and takes that frame from the race animation.
        final UnitType.SpriteState spriteState = 
        type.resolveSpriteState(UnitType.SpriteState.GLOWING,game,position);
        final Animation animation = this.getCanvas().unitResources.getRaceShader(this.type.race);
        final int selectedAnimationIndex = 
        this.type.kind.getAnimationIndex(spriteState);
       return animation.getFrame(selectedAnimationIndex);
    }

    public int getHealth()
    {
        return health;
    }


    public void updatePriority(final Game game)
    {
        // priority keeps its old value when the game reports no opponent position.
        final HexPosition killPosition = game.getOpponentPosition(
            this);
        if (killPosition!=null)
        {
            this.priority=this.hasPriorityOver(killPosition);
        }
    }

    
    public int getRemainingActions()
    {
        return remainingActions;
    }


    public UnitType.AnimationState getState()
    {
        return state;
    }

    /** Checks if this unit has priority over another position.
     * @param other the other position
     * @return <code>true</code> if this unit is on a higher column, or on the
     * same column with an odd row while the other row is even */
    public boolean hasPriorityOver(final HexPosition other)
    {
        // Example: a unit at row 3, column 4 has priority over row 2, column 4, but not the
        // reverse. Equal columns with both rows odd give false. A negative odd row yields -1 from
        // %, so it does not count as odd.
        return position.column>other.column
            || (position.column==other.column 
                && position.row%2>0
                    && other.row%2==0);
    }
  
    public void takeDamage(byte damage)
    {
        // A negative damage value raises health, with no maximum clamp.
        health-=damage;
        if (health<=0)
        {
            // health never drops below 1 here
            health=1;
        }
    }

    public boolean isCapturing()
    {
        return capturingCountdown >0;
    }

    public short getVeterancyBonus()
    {
        final byte level=this.getVeteranLevel();
        // Level 1, and any value other than 2 or 3, gives no bonus.
        switch(level)
        {
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                // no bonus
                return 0;
        }
    }

    public boolean isVisibleTo(final Game game)
    {
        // The viewer is the local player if there is one, otherwise the active player.
        final GamePlayer localPlayer =
            game.hasLocalPlayer()?
                game.getLocalPlayer()
                :game.getActivePlayer();
        // A unit is hidden only when the map is not fully revealed, the viewer's team cannot see
        // it, it is light ground, and it is under the surface. Any other combination makes it
        // visible.
        return game.isFullyRevealed()
           || game.isVisibleToTeam(this,localPlayer.teamPos)
           || getDomain()!=UnitType.Domain.GROUND_LIGHT
           || (!position.isUnder())
        ;
    }

    /**
     * Consumes one of the remaining actions of this unit.
     */
    public void consumeAction(Game game)
    {
        // Clamped at zero, so repeated calls cannot push the byte negative. game must be non-null,
        // because the HUD and map are refreshed after every call.
        remainingActions = (byte) Math.max(0,remainingActions-1);
        game.hud.refresh();
        game.invalidate();
    }

    public boolean hasWarpAbility()
    {
        return this.type.hasWarpAbility();
    }

    public void clearRemainingActions()
    {
        this.remainingActions=0;
    }

    public boolean isTeleportCoolingDown()
    {
        return teleportCooldown > 0;
    }
    public boolean isEmpRecharging()
    {
        return this.empRecharging>0;
    }
    public boolean isUvRecharging()
    {
        return this.uvRecharging>0;
    }
    public boolean isAnyRecharging()
    {
        return this.isEmpRecharging()
            || this.isUvRecharging()
            || this.isTeleportRecharging();
    }
    public boolean isEmpAffected()
    {
        return this.empAffected>0;
    }
    public boolean isTeleportRecharging()
    {
        return teleportRecharging > 0;
    }
    public boolean isDisabled()
    {
        // Only the teleport cooldown and the EMP effect disable a unit; the recharge counters do
        // not. isReadyToAct, getVisualState and the animation choices all test this.
        return this.isTeleportCoolingDown()
             || this.isEmpAffected()
        ;
    }
    public void setTeleportCooldowns()
    {
        // The cooldown stores one more than the type's value (type cooldown 2 stores 3), while the
        // recharge is stored unchanged.
        this.teleportCooldown=(byte)(this.type.getTeleportCooldown()+1);
        this.teleportRecharging=(byte)this.type.getTeleportRecharge();
    }

    public float playAnimation(final Game game,final UnitType.AnimationState animState,final WarUnit toState,boolean
    apply)
    {
        float duration=0f;
        // The state is recorded in every case. Clips are chosen only in ogresMode, and only when
        // an animator exists. The method returns a clip duration where a branch computes one, and
        // 0 otherwise.
        this.state = animState;
       if (GameConfig.ogresMode)
       {
           if (animator!=null)
           {
               // zero selects the alternative clips
               int isAlt = 1
                   & (this.position.isUnder() && this.getDomain()==UnitType.Domain.AQUATIC ? 0 : 1)
                   & (this.position.isUnder() && this.getDomain()==UnitType.Domain.GROUND_LIGHT ? 0 : 1);
               // Amphibians also switch to the ALT clips on these terrain types, whatever their
               // layer.
               if (getDomain()==UnitType.Domain.AMPHIBIAN)
               {
                   switch(game.getTerrainType(position).typeId)
                   {
                       case 7:
                       case 8:
                       case 10:
                       case 11:
                       case 12:
                           isAlt = 0;
                           break;
                   }
               }
               OverlayCache.AnimationState attack = isAlt != 0 ? OverlayCache.AnimationState.ATTACK : OverlayCache.AnimationState.ATTACK_ALT;
               OverlayCache.AnimationState idle = isAlt != 0 ? OverlayCache.AnimationState.IDLE : OverlayCache.AnimationState.IDLE_ALT;

               if (animState==UnitType.AnimationState.ATTACKING)
               {
                   // The attacker starts its attack clip with 0 as the last argument.
                   duration = animator.playAttack(game, this, toState, attack.name, 0f);
               }
               else
               if (animState==UnitType.AnimationState.DEFENDING)
               {
                   // The defender plays the same attack clip, but passes playback speed times the
                   // sum of OverlayCache's current and default scale as the last argument instead
                   // of 0.
                   duration = animator.playAttack(game, this, toState, attack.name,
                       game.playback.speed*(OverlayCache.currentScale + OverlayCache.defaultScale)
                   );
               }
               else
               if (animState == UnitType.AnimationState.IDLE || animState == UnitType.AnimationState.CAPTURING)
               {
                   // IDLE and CAPTURING queue a looping COOLDOWN or idle clip on track 0, delayed
                   // by the length of the current clip, and leave the clip now playing in place.
                   // Nothing is queued when track 0 is empty, and the duration stays 0.
                   TrackEntry entry = animator.getCurrent(0);
                   if (entry != null)
                   {
                       if (this.isDisabled())
                       {
                           animator.addAnimation(0, OverlayCache.AnimationState.COOLDOWN.name, true, entry.getAnimation().getDuration());
                       }
                       else
                       {
                           animator.addAnimation(0, idle.name, true, entry.getAnimation().getDuration());
                       }
                   }
               }
               else
               if (animState == UnitType.AnimationState.TELEPORTING_IN)
               {
                   // Teleporting in replaces track 0 with a one-shot clip and returns that clip's
                   // length, or 0 if no entry comes back.
                   TrackEntry entry = animator.setAnimation(0, OverlayCache.AnimationState.TELEPORT_IN.name, false);
                   if (entry != null)
                   {
                       duration = entry.getAnimation().getDuration();
                   }
               }
               else
               if (animState == UnitType.AnimationState.TELEPORTING_OUT)
               {
                   TrackEntry entry = animator.setAnimation(0, OverlayCache.AnimationState.TELEPORT_OUT.name, false);
                   if (entry != null)
                   {
                       // While still cooling down, COOLDOWN_IN_OUT is chained after the
                       // teleport-out clip. A looping COOLDOWN or the plain IDLE clip then follows
                       // whichever entry is last. The duration stays 0.
                       if (this.isTeleportCoolingDown())
                       {
                           entry = animator.addAnimation(0, OverlayCache.AnimationState.COOLDOWN_IN_OUT.name, false, entry.getAnimationEnd());
                       }
                   }
                   if (entry != null)
                   {
                       animator.addAnimation(0, ((this.isTeleportCoolingDown())? OverlayCache.AnimationState.COOLDOWN.name : OverlayCache.AnimationState.IDLE.name), true, entry.getAnimationEnd());
                   }
               }
               else
               if (animState == UnitType.AnimationState.TRANSFORM)
               {
                   // Transform and the special power each play once on the action track, then
                   // return to the idle clip, which is the ALT one where it applies.
                   duration=animator.playThen(SpritePlayer.actionTrack,
                       OverlayCache.AnimationState.TRANSFORM.name,idle.name,SpritePlayer.Phase.IDLE);
               }
               else
               if (animState == UnitType.AnimationState.SPECIAL_FORCE)
               {
                   duration=animator.playThen(SpritePlayer.actionTrack,
                       OverlayCache.AnimationState.SUPER_POWER.name,idle.name,SpritePlayer.Phase.IDLE);
               }
               else
               {
                   final String clip;
                   final String nextClip;
                   // Bury and resurface clips exist only for light ground and aquatic units; every
                   // other combination gets empty clip names.
                   if (animState == UnitType.AnimationState.BURY && this.getDomain().equals(UnitType.Domain.GROUND_LIGHT))
                   {
                       clip = OverlayCache.AnimationState.BURY_IN.name;
                       nextClip = OverlayCache.AnimationState.IDLE_ALT.name;
                   }
                   else
                   if (animState == UnitType.AnimationState.RESURFACE && this.getDomain().equals(UnitType.Domain.GROUND_LIGHT))
                   {
                       clip = OverlayCache.AnimationState.BURY_OUT.name;
                       nextClip = OverlayCache.AnimationState.IDLE.name;
                   }
                   else
                   if (animState == UnitType.AnimationState.BURY && this.getDomain().equals(UnitType.Domain.AQUATIC))
                   {
                       clip = OverlayCache.AnimationState.DIVE.name;
                       nextClip = OverlayCache.AnimationState.IDLE_ALT.name;
                   }
                   else
                   if (animState == UnitType.AnimationState.RESURFACE && this.getDomain().equals(UnitType.Domain.AQUATIC))
                   {
                       clip = OverlayCache.AnimationState.RESURFACE.name;
                       nextClip = OverlayCache.AnimationState.IDLE.name;
                   }
                   else
                   {
                       clip = "";
                       nextClip = "";
                   }
                   // With apply false, the transition clip is skipped and the follow-up clip is
                   // set looping directly, leaving the duration at 0.
                   if (apply)
                   {
                       duration=animator.playThen(SpritePlayer.actionTrack,
                           clip,nextClip,SpritePlayer.Phase.IDLE);
                   }
                   else
                   {
                       animator.setAnimation(SpritePlayer.actionTrack,
                           nextClip,true);
                   }
               }
           }
       }
       return duration;
    }

    public UnitType.SpriteState getVisualState(final Game game,final
    UnitType.AnimationState state)
    {
        // Starts from the state's own sprite state, and disabled units always show DISABLED. The
        // underwater and in-water attack results return early and skip resolveSpriteState.
        // Teleport states fall back to IDLE when the type has no teleport recharge, and CAPTURING
        // falls back to IDLE when the type cannot capture.
        UnitType.SpriteState spriteState = state.spriteState;
        if (this.isDisabled())
        {
            spriteState = UnitType.SpriteState.DISABLED;
        }
        else
        {
            switch(state)
            {
                case ATTACKING:
                case DEFENDING:
                {
                    final UnitType.UnitKind myUnitType = type.kind;
                    if (this.position.under)
                    {
                        UnitType.SpriteState underwaterSource = 
                                UnitType.SpriteState.ATTACKING_UNDERWATER_TO_UNDERWATER_SOURCE;
                        if (myUnitType.hasSpriteState(underwaterSource))
                        {
                            // rules must be set here, because the layer of its target cell chooses
                            // between underwater-to-underwater and underwater-to-surface.
                            UnitType.SpriteState underwaterTarget
                                = rules.to.under ?
                                underwaterSource
                             : UnitType.SpriteState.ATTACKING_UNDERWATER_TO_SURFACE_SOURCE;
                            return underwaterTarget;
                        }
                        else
                        {
                            return UnitType.SpriteState.ATTACKING_UNDERWATER_TO_SURFACE_SOURCE;
                        }
                    }
                    // A null game, as passed by setIdleState(null) in the copy constructor, skips
                    // the water check.
                    if (game!=null)
                    {
                        if (!game.map.isLand(this.position))
                        {
                            UnitType.SpriteState waterSourceState 
                                = UnitType.SpriteState.ATTACKING_IN_WATER_SOURCE;
                            if (myUnitType.hasSpriteState(waterSourceState))
                            {
                                return waterSourceState;
                            }
                        }
                    }
                    break;
                }
                case TELEPORTING_IN:
                case TELEPORTING_OUT:
                    if (this.type.getTeleportRecharge()>0)
                    {
                        //use the teleport visuals
                        break;
                    }
                    spriteState = UnitType.SpriteState.IDLE;
                    break;
                case CAPTURING:
                    if (this.type.canCapture())
                    {
                        break;
                    }
                    spriteState = UnitType.SpriteState.IDLE;
                    break;
                default:
                    break;
            }
        }
        // The type has the final say for every state that did not return early above, and it
        // receives game, which may be null.
        UnitType.SpriteState effectiveSpriteState = type.resolveSpriteState(spriteState,
            game,this.position);
        return effectiveSpriteState;
    }

    public float playState(
        Game game,final UnitType.AnimationState toState)
    {
        // Passes no opposing unit and applies the transition clip.
        return playAnimation(game,toState,null,true);
    }

    public float playAttackAnimation(
        Game game,final UnitType.AnimationState defending,final WarUnit attacker)
    {
        // The attacker is passed on as playAnimation's toState argument and from there to the
        // animator's attack clip.
        return this.playAnimation(game,defending,attacker,true);
    }

    public UnitType.Domain getDomain()
    {
        return this.type.domain;
    }
    
    public void setActive(final boolean active)
    {
        // Unlike updateActive, this leaves justDeactivated unchanged.
        this.active=active;
    }

    /** Sets whether this unit is active, flagging {@link #justDeactivated}
     * when it stops being active.
     * @param active whether this unit is active */
    public void updateActive(final boolean active)
    {
        // justDeactivated becomes true only on a change from true to false, is cleared by any
        // true, and keeps its value on false to false.
        if (!active)
        {
            if (this.active)
            {
                justDeactivated = true;
            }
        }
        else
        {
            justDeactivated = false;
        }
        
        this.active = active;
    }

    public boolean isReadyToAct()
    {
        // Each of these conditions blocks every action, because canPerform checks this before any
        // action-specific rule.
        return !isDisabled() && !isCapturing() &&
        remainingActions > 0;
    }

    /** @return <code>true</code> if this unit can occupy the given tile. */
    public boolean canOccupy(final Tile tile)
    {
        return this.type.canOccupy(tile);
    }

    public boolean canTransform(Game game)
    {
        if (!canPerform(Action.ActionType.TRANSFORM,
            game))
        {
            return false;
        }
        // Transforming also needs a transform race other than UnitRace.Invalid.
        return this.type.getTransformRace()!=UnitRace.Invalid;
    }

    public boolean canMove(Game game)
    {
        if (!canPerform(Action.ActionType.MOVE,
            game))
        {
            return false;
        }
        // Moving adds no checks beyond canPerform.
        return true;
    }

    public boolean canTeleport(Game game)
    {
        if (!canPerform(Action.ActionType.TELEPORT,game))
        {
            return false;
        }
        // Only surface units whose type has a teleport recharge and whose own recharge has run out
        // can teleport.
        return !this.position.under
            && this.type.getTeleportRecharge()>0
            && !this.isTeleportRecharging();
    }

    public boolean canRepair(Game game)
    {
        if (!canPerform(Action.ActionType.REPAIR,game))
        {
            return false;
        }
        // Repair is offered when the unit is damaged, or when it is plague-infected on a cell with
        // a plague level above 1, even at full health.
        return 
            getHealth()<getMaxHealth()
            || (
                plagueInfected && game.map.getPlagueLevel(position)>1
            );
    }

    public boolean canBury(Game game)
    {
        if (!canPerform(Action.ActionType.BURY,game))
        {
            return false;
        }
        // Burying fails if the unit is already under, or if the cell beneath it is occupied.
        if (position.under || game.hasUnitAt(position.asUnder()))
        {
            return false;
        }
        final TileType kindOfTile=game.getTile(position).type;
        // The surface tile's type must then be one this unit type accepts.
        return this.type.acceptsTerrain(kindOfTile);
    }

    public boolean canResurface(Game game)
    {
        if (!canPerform(Action.ActionType.RESURFACE,game))
        {
            return false;
        }
        // Resurfacing needs the unit to be under, with the surface cell above it free.
        return position.under && !game.hasUnitAt(position.asNotUnder());
    }

    public boolean isSpecialCapable()
    {
        return this.type.isSpecialCapable();
    }
    
    public boolean canCaptureTerrain(final Game game)
    {
        // Passes checkMatch false, so the tile under the unit is not examined.
        return canCaptureTerrainAt(game,false);
    }

    /**
     * @param game
     * @param checkMatch whether the tile must also be capturable and not
     * owned by this unit's owner
     * @return whether this unit can capture terrain
     */
    public boolean canCaptureTerrainAt(final Game game,
        final boolean checkMatch)
    {
        if (!canPerform(Action.ActionType.CAPTURE_TERRAIN,game))
        {
            return false;
        }
        
        if (!this.type.canCapture())
        {
            return false;
        }
        // A capture already in progress blocks starting another one.
        if (this.capturingCountdown>0)
        {
            return false;
        }
        if (checkMatch)
        {
            // With checkMatch, the tile under the unit must be capturable and not already owned by
            // this unit's owner.
            final Tile tile = game.getTile(this.position);
            if (!tile.type.canCapture)
            {
                return false;
            }
            if (tile.owner==this.owner)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @param game
     * @param actionType
     * @param verifyWithMainGame whether the map must also validate the action
     * @return if the action can be performed
     */
    public boolean canPerformOrder(final Action.ActionType actionType,
    Game game,final boolean verifyWithMainGame)
    {
        if (canPerform(actionType,game))
        {
            // After canPerform, the ability rules apply. Plague needs canDeliverPlague. EMP and UV
            // each need a positive range and recharge from the type, plus a recharge counter of
            // exactly zero. Only when all of these pass is the map asked to validate, and only if
            // verifyWithMainGame is set.
            switch(actionType)
            {
                case ABILITY_DELIVER_PLAGUE:
                    if (this.type.canDeliverPlague())
                    {
                        break;
                    }
                    return false;
                case ABILITY_DETONATE_EMP:
                    if (this.type.getEmpRange()>0
                        && this.type.getEmpRecharge()>0
                        && this.empRecharging==0
                    )
                    {
                        break;
                    }
                    return false;
                case ABILITY_DETONATE_UV:
                    if (this.type.getUvRange()>0
                        && this.type.getUvRecharge()>0
                        && this.uvRecharging==0
                    )
                    {
                        break;
                    }
                    return false;
                default:
                    break;
            }
            if (verifyWithMainGame)
            {
                return game.map.validateAction(this,actionType);
            }
            else
            {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public HexPosition position()
    {
        // Returns the same object getCell and getPosition return.
        return position;
    }

    public byte getCapturingCountdown()
    {
        return capturingCountdown;
    }

    public WarUnit(Game game,final short type,int owner,final HexPosition
    position)
    {
        // Delegates with resource true, so the unit gets a view at construction.
        this(game,type,owner,position,true);
    }

    public WarUnit(Game game, final short typeId, int owner, final HexPosition
    position, final boolean resource)
    {
        // UnitType.fromId resolves the id through the game, and the game is passed on for colours.
        this(UnitType.fromId(game,typeId),game,owner,position,resource);
    }

    public WarUnit(final UnitType type, Game game, int owner, final HexPosition
    position, final boolean resource)
    {
        // Each new unit takes the next tracking id, while copies made through copyFrom reuse the
        // source's id.
        this.trackingId = nextTrackingId++;
        this.type = type;
        this.owner = (short) owner;
        // Health starts at 10, the level-1 maximum from getMaxHealth.
        this.health = 10;
        this.position = position;
        resetCooldowns();
        this.empAffected = 0;
        this.empRecharging = 0;
        this.uvRecharging = 0;
        this.plagueInfected = false;
        this.capturingCountdown = 0;
        this.remainingActions = (byte) type.getActionsPerTurn();
        this.veteranLevel = 1;
        this.veteranPoints = 0;
        this.state = UnitType.AnimationState.IDLE;
        this.visible = true;
        if (resource)
        {
            if (game != null)
            {
                setVariant(game.getColorScheme(this.owner).getIndex(), true);
            }
            else
            {
                // With no game, the owner number indexes ColorScheme.values() directly, so it must
                // be a valid index into that array.
                setVariant(ColorScheme.values()[this.owner].getIndex(), true);
            }
            // This runs after setVariant has built the view, because getView with a null game
            // would not build one.
            this.setIdleState(game);
        }
    }
    
    public static CalneNixCanvas getCanvas()
    {
        // A static lookup of the shared canvas from UiFactory; getView and getIcon read
        // unitResources from it.
        return UiFactory.getInstance2().canvas;
    }

    public void initSprites(Game game)
    {
        // Returns without building anything while resources are not loaded, leaving animator null.
        if (!game.resourcesLoaded)
        {
            return;
        }
        OverlayCache.AnimationState idleAnim = getAnimationId(game);
        SpritePlayer.Phase animPhase = getAnimationPhase();

        // Both skeletons are loaded by the kind's ordinal and the current variant, which is still
        // -1 if setVariant has not run.
        baseFrame = new Skeleton(
            OverlayCache.loadSheetByIndex(type.kind.ordinal(),variant));
        overlayFrame = new Skeleton(
            OverlayCache.loadSheetByIndexHires(type.kind.ordinal(),variant,true));
        animator
            = new SpritePlayer(OverlayCache.getCacheForIndex(type.kind.ordinal()));
        // Track 0 starts on the clip and phase chosen from the unit's layer, terrain and disabled
        // state.
        animator.start(0, idleAnim.name, animPhase,
            true);
        animator.attach(baseFrame);
        animator.attach(overlayFrame);
        unitTypeIndex = type.kind.ordinal();
    }

    public int getArmorAgainst(final UnitType.Domain domain)
    {
        // Armor depends only on the type and the attacking domain, not on veterancy or health.
        return type.getArmor(domain);
    }

    public SpritePlayer.Phase getAnimationPhase()
    {
        // Disabled units use the COOLDOWN phase; getAnimationId combines this with the layer.
        if (this.isDisabled())
        {
            return SpritePlayer.Phase.COOLDOWN;
        }
        return SpritePlayer.Phase.IDLE;
    }

    public OverlayCache.AnimationState getAnimationId(Game game)
    {
        // Unlike playAnimation, any unit under the surface gets the ALT clips here, not only
        // aquatic and light ground ones; amphibians on terrain types 7, 8, 10, 11 and 12 also get
        // them. Example: a disabled unit under the surface gets COOLDOWN_ALT.
        boolean animId = !position.isUnder();
        SpritePlayer.Phase p = getAnimationPhase();
        if (getDomain()==UnitType.Domain.AMPHIBIAN)
        {
            switch(game.getTerrainType(position).typeId)
            {
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                    animId = false;
                    break;
            }
        }
        if (animId)
        {
            return p == SpritePlayer.Phase.COOLDOWN? OverlayCache.AnimationState.COOLDOWN
              : OverlayCache.AnimationState.IDLE;
        }
        else
        {
            return p == SpritePlayer.Phase.COOLDOWN? OverlayCache.AnimationState.COOLDOWN_ALT
              : OverlayCache.AnimationState.IDLE_ALT;
        }
    }
    
    @Override
    public String toString()
    {
        // Always shows owner, position, type and trackingId. Other fields appear only when they
        // differ from their defaults: a state other than IDLE, health other than 10, non-zero
        // counters and veteran points, remaining actions only when positive, and the name whenever
        // it is non-null.
        return "owner:"+owner+"@"+position+", "+this.type
            +(this.name!=null?", name:"+this.name:"")
            +(state!=UnitType.AnimationState.IDLE?
                "["+state+"]":"")
                +(health!=10?
                    ", health:"+health:"")
                    +(remainingActions>0?
                        ", remainingActions:"+remainingActions:"")
                        +(teleportCooldown!=0?", teleportCooldown:"+teleportCooldown:"")
                        +(teleportRecharging!=0?", teleportRecharging:"+teleportRecharging:"")
                        +(empAffected!=0?", empAffected:"+empAffected:"")
                        +(empRecharging!=0?", empRecharging:"+empRecharging:"")
                        +(uvRecharging!=0?", uvRecharging:"+uvRecharging:"")
                        +(plagueInfected?", plagueInfected":"")
                        +(capturingCountdown!=0? ", capturingCountdown:"+capturingCountdown : "")
                        +(veteranPoints!=0?
                            ", veteranPoints:"+veteranPoints : "")
                            +", trackingId:"+trackingId
        ;
    }


    // ---------- shown state ----------

    /** Whether the damage of a previewed attack is shown on the unit. */
    public boolean damagePreviewed;
    /** Whether the unit is drawn facing left. */
    public boolean mirrored;
    /** Whether the player can select the unit now. */
    public boolean selectable;
    /** Whether the unit is hidden from other players. */
    public boolean hidden;
    /** Whether the unit has just gained a veteran level. */
    public boolean promoted;
    public boolean hitPointsVisible = true;
    /**
     * Read and written only through isSelected and setSelected.
     */
    private boolean selected;
    /** The unit's place in its owner's list, for the marks drawn around it. */
    public int index;

    public boolean isVisible()
    {
        return this.visible;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public void setSelected(final boolean selected)
    {
        this.selected = selected;
    }

    /** Whether the unit is drawn in the game: visible to the viewer. */
    public boolean isDrawn(final Game game)
    {
        // game must be non-null, because isVisibleTo reads the players and team visibility from
        // it.
        return this.visible && this.isVisibleTo(game);
    }

    public HexPosition getCell()
    {
        return this.position;
    }

    public HexPosition getPosition()
    {
        return this.position;
    }

    /** Whether the unit is below the surface. */
    public boolean isLoaded()
    {
        return this.position.under;
    }

    public boolean isStunned()
    {
        // Reports only the EMP effect, not the teleport cooldown that isDisabled also counts.
        return this.isEmpAffected();
    }

    public boolean canAct()
    {
        // Applies exactly the isReadyToAct test.
        return this.isReadyToAct();
    }

    public AnimPlayer getAnimation(final Game game)
    {
        // Returns the view for the stored state, which can be null when no view exists and game is
        // null.
        return this.getView(game);
    }

    /** Drops the unit's view, so that it is built again when next drawn. */
    public void refresh()
    {
        // getView builds the new view only when it is given a non-null game.
        this.view = null;
    }

    public short getVeterancyPoints()
    {
        return this.getVeteranPoints();
    }

    public void applyCapturingCountdown(final Game game, final byte countdown)
    {
        // Same as setCapturingCountdown, so it also starts the matching animation.
        this.setCapturingCountdown(game, countdown);
    }

    public boolean canAttackFrom(final HexPosition from, final Game game, final WarUnit defender, final HexPosition targetPosition)
    {
        // Same test as canAttackTarget, taking the attack's starting cell from the caller instead
        // of the unit's position.
        return this.canAttackTarget(from, game, defender, targetPosition);
    }
}
