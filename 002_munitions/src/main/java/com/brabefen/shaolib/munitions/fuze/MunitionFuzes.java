/*
 * Routes each projectile lifecycle event to the fuze item installed in the munition's state, so
 * projectile code needs one static call per event and never checks the fuze itself. Each entry
 * reads the fuze stack from context.state() and resolves it through active(). It wraps the context
 * and stack in the matching fuze context object and forwards the call. Without a fuze it returns a
 * neutral answer instead. The two tick entries also advance the age counter held in the state
 * before delegating, so the fuze reads an age that already includes the current tick.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MunitionFuzes
{
    private MunitionFuzes()
    {
    }

    /**
     * Returns without effect when the slot holds no fuze, because the fuze's own hook is the only
     * work done here.
     */
    public static <S extends FuzedMunitionState> void onInstalled(ProjectileServerContext<S> context)
    {
        Objects.requireNonNull(context, "context");
        ItemStack stack = context.state().fuzeStack();
        active(stack).ifPresent(fuze -> fuze.onInstalled(new FuzeContext<>(context, stack), stack));
    }

    public static <S extends FuzedMunitionState> FuzeResult serverTick(ProjectileServerContext<S> context)
    {
        Objects.requireNonNull(context, "context");
        ItemStack stack = context.state().fuzeStack();
        Optional<MunitionFuzeItem> fuze = active(stack);
        if (fuze.isEmpty())
        {
            return FuzeResult.pass();
        }
        // The age advances only while a fuze is present and before the fuze runs; a stored age of
        // 19 becomes 20 before serverTick sees it.
        context.state().setFuzeAgeTicks(context.state().fuzeAgeTicks() + 1);
        return fuze.orElseThrow().serverTick(new FuzeContext<>(context, stack), stack);
    }

    public static <S extends FuzedMunitionState> FuzeResult onClip(ProjectileServerContext<S> context, Vec3 start, Vec3 end)
    {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        ItemStack stack = context.state().fuzeStack();
        // Without a fuze the clip passes; orElseGet builds the pass result only in that case.
        return active(stack)
            .map(fuze -> fuze.onClip(new FuzeClipContext<>(context, stack, start, end), stack))
            .orElseGet(FuzeResult::pass);
    }

    public static <S extends FuzedMunitionState> FuzeResult onImpact(
        ProjectileServerContext<S> context,
        ShaolibBlockHitResult hit,
        MunitionImpactOutcome outcome
    )
    {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(hit, "hit");
        Objects.requireNonNull(outcome, "outcome");
        // The impact outcome is handed to the fuze together with the block hit, so the fuze can
        // decide from what the impact did.
        ItemStack stack = context.state().fuzeStack();
        return active(stack)
            .map(fuze -> fuze.onImpact(new FuzeImpactContext<>(context, stack, hit, outcome), stack))
            .orElseGet(FuzeResult::pass);
    }

    public static <S extends FuzedMunitionState> FuzeResult onEntityImpact(
        ProjectileServerContext<S> context,
        ShaolibEntityHitResult hit
    )
    {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(hit, "hit");
        ItemStack stack = context.state().fuzeStack();
        return active(stack)
            .map(fuze -> fuze.onEntityImpact(new FuzeEntityImpactContext<>(context, stack, hit), stack))
            .orElseGet(FuzeResult::pass);
    }

    public static <S extends FuzedMunitionState> FuzeResult onEmbeddedTick(ProjectileServerContext<S> context)
    {
        Objects.requireNonNull(context, "context");
        ItemStack stack = context.state().fuzeStack();
        Optional<MunitionFuzeItem> fuze = active(stack);
        if (fuze.isEmpty())
        {
            return FuzeResult.pass();
        }
        // Embedded ticks advance the same counter as flight ticks, so time spent stuck in a block
        // counts toward the same fuze age.
        context.state().setFuzeAgeTicks(context.state().fuzeAgeTicks() + 1);
        return fuze.orElseThrow().onEmbeddedTick(new FuzeContext<>(context, stack), stack);
    }

    public static <S extends FuzedMunitionState> boolean canLingerInGround(ProjectileServerContext<S> context)
    {
        Objects.requireNonNull(context, "context");
        ItemStack stack = context.state().fuzeStack();
        // With no fuze the answer is false, so an unfuzed munition never lingers in the ground.
        return active(stack)
            .map(fuze -> fuze.canLingerInGround(new FuzeContext<>(context, stack), stack))
            .orElse(false);
    }

    private static Optional<MunitionFuzeItem> active(ItemStack stack)
    {
        // A non-empty stack of any item that is not a MunitionFuzeItem is treated the same as an
        // empty slot.
        if (stack.isEmpty() || !(stack.getItem() instanceof MunitionFuzeItem fuze))
        {
            return Optional.empty();
        }
        return Optional.of(fuze);
    }
}
