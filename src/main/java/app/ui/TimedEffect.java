/*
 * Drives a pooled on-screen effect whose single value, total, moves through a small state machine
 * from timed ticks and pulls the sprites built from TrackedPoints settings along with it. loadFrom
 * builds point and segment sprites and fresh FixedPoint handles, tick advances the state and eases
 * total toward a per-state target, and flush redraws segment sprites only when something marked
 * them dirty. Point sprites are redrawn at once by markDirty, while segment sprites wait for
 * flush. State is written to and read from text as state, elapsed and raw total, in that order.
 * Instances come from and return to a shared ObjectPool.
 */
package app.ui;

import app.cache.settings.PointData;
import app.cache.settings.SegmentData;
import app.cache.settings.TrackedPoints;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.fixed.plane.Rotation;
import neat.fixed.plane.Vec2;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.util.TextUtil;

public class TimedEffect extends EffectBase
{
    /**
     * Shared constants for the 0..100 scale that segments, setSpan and setBoundary map against;
     * they are never modified.
     */
    private static final FixedPoint zero = FixedPoint.fromInt(0);
    private static final FixedPoint ten = FixedPoint.fromInt(10);
    private static final FixedPoint hundred = FixedPoint.fromInt(100);

    private static ObjectPool pool = new ObjectPool(app.ui.TimedEffect.class);

    /**
     * Together with a non-zero state, this decides whether any sprite is shown (see isRunning).
     */
    private boolean active;
    /**
     * Phase code: 0 idle, 1 waiting, 2 and 3 following progress, 10 easing to zero, 11 ready, 20
     * easing to 100.
     */
    private int state;
    /**
     * Milliseconds spent in the current state; reset on every state change that needs a fresh
     * timer.
     */
    private int elapsed;

    /**
     * These handles are null until resetFrom runs, so start, updateState and the other state
     * methods need loadFrom first; releaseHandles frees them again.
     */
    private FixedPoint total = null;
    private FixedPoint ticks = null;
    /**
     * Signed speed per millisecond that accumulate carries between ticks, giving total its
     * ease-in.
     */
    private FixedPoint counter = null;
    private FixedPoint progress = null;
    private FixedPoint offset = null;
    private FixedPoint cachedResult = null;

    private PooledList pendingPoints = null;
    private PooledList pendingSegments = null;
    /**
     * Last total recorded by recordValue; set to -1 when segments are built so that the first real
     * value counts as a change.
     */
    private FixedPoint lastValue = null;
    /**
     * Set by any change that affects segment sprites; cleared only when refreshSegments redraws
     * them.
     */
    private boolean dirty;

    private PooledText savedState = null;
    private int duration;
    private int delay;

    /**
     * State is advanced before the countdown so that both see the same frame's delta.
     */
    public void tick( int deltaMs )
    {
        updateState( deltaMs );
        countDown( deltaMs );
    }

    public void flushPending()
    {
        flush();
    }

    public void setActive( boolean flag )
    {
        // Skipping an unchanged flag avoids a redundant redraw of every point sprite.
        if ( active == flag )
            return;
        active = flag;
        markDirty();
    }

    private boolean isRunning()
    {
        // A state of 0 hides sprites even while active is set, and an inactive effect hides them
        // in every state.
        return active && state != 0;
    }

    private void markDirty()
    {
        updatePoints();
        setDirty();
    }

    public void onIdle()
    {
    }

    /**
     * The order matters: clearAll sets state to 0, so buildPoints draws every point sprite hidden,
     * and resetFrom must run after the renderer is attached or it throws.
     */
    public void loadFrom( TrackedPoints settings )
    {
        clearAll();
        buildPoints( settings );
        buildSegments( settings );
        initFrom( settings );
        resetFrom( settings );
        applyValue( getRenderer().getLimit() );
    }

    private void clearAll()
    {
        // Handles go first, which also returns the state to idle before the sprite lists are
        // emptied.
        releaseHandles();
        releasePoints();
        releaseSegments();
        releaseSaved();
    }

    public void saveState( TextBuilder b )
    {
        writeState( b );
    }

    /**
     * Reads a record only when tokens remain, but redraws points in either case; returns false
     * when the stream ends partway through a record, and fields already read keep their new
     * values.
     */
    public boolean restoreState( PooledIterator tr )
    {
        boolean err = false;
        if ( tr.hasNext() )
        {
            if ( !readState( tr ) )
                err = true;
        }
        markDirty();
        return !err;
    }

    private void resetFrom( TrackedPoints settings )
    {
        releaseHandles();
        // total and ticks are freshly obtained here; only ticks is set to zero explicitly.
        elapsed = 0;
        total = FixedPoint.obtain();
        ticks = FixedPoint.obtain();
        ticks.assign( zero );
        counter = FixedPoint.obtain();
        progress = FixedPoint.obtain();
        offset = FixedPoint.obtain();
        cachedResult = FixedPoint.obtain();
        LayerRenderer host = getRenderer();
        if ( host == null )
            throw new RuntimeException( strings[0] );
        // The cached result is the renderer's limit divided by the settings' scale; for example a
        // limit of 200 and a scale of 4 give 50.
        cachedResult.setFromValue( host.getLimit() );
        cachedResult.divide( settings.scale );
    }

    private void releaseHandles()
    {
        state = 0;
        if ( total != null )
        {
            total.release();
            total = null;
        }
        if ( ticks != null )
        {
            ticks.release();
            ticks = null;
        }
        if ( counter != null )
        {
            counter.release();
            counter = null;
        }
        if ( progress != null )
        {
            progress.release();
            progress = null;
        }
        if ( offset != null )
        {
            offset.release();
            offset = null;
        }
        if ( cachedResult != null )
        {
            cachedResult.release();
            cachedResult = null;
        }
    }

    /**
     * Moves the value kept in ticks into total, then clears ticks and the carried speed so the
     * wait phase starts from rest.
     */
    public void start()
    {
        state = 1;
        elapsed = 0;
        total.assign( ticks );
        ticks.assign( zero );
        counter.setFromLong( 0L );
        markDirty();
    }

    public void begin()
    {
        // Starts the phase that eases total to zero; the carried speed is kept, so the motion
        // continues smoothly.
        state = 10;
        elapsed = 0;
        markDirty();
    }

    public void syncTicks()
    {
        // Copies total into ticks so that the next start resumes from the current value.
        ticks.assign( total );
    }

    public void restart()
    {
        start();
    }

    public boolean isReady()
    {
        return state == 11;
    }

    /**
     * Total jumps straight to the largest shown segment value on the 0..100 scale, and state 20
     * then eases it toward 100.
     */
    public void startCooldown()
    {
        state = 20;
        elapsed = 0;
        setBoundary( total, 1 );
        markDirty();
    }

    public void updateState( int deltaMs )
    {
        // Idle effects neither count time nor touch the segments.
        if ( state == 0 )
            return;
        // The wait phase pauses, and does not count time, while the screen is not playing.
        if ( state == 1 && !screen.isPlaying() )
            return;
        elapsed += deltaMs;
        boolean resolved;
        switch ( state )
        {
        case 1:
            // The wait lasts 6000 ms on an extended screen and 1000 ms otherwise; any extra time
            // in the same tick is dropped when elapsed is reset.
            if ( screen.isExtended() )
            {
                if ( elapsed >= 6000 )
                {
                    state = 2;
                    elapsed = 0;
                }
            }
            else if ( elapsed >= 1000 )
            {
                state = 2;
                elapsed = 0;
            }
            break;

        case 2:
            // Follows progress at rate 8 until it is reached, then state 3 keeps tracking later
            // progress changes at the slower rate 2.
            resolved = accumulate( progress, FixedPoint.encodeParts( 8, 0 ), deltaMs );
            if ( resolved )
                state = 3;
            break;

        case 3:
            accumulate( progress, FixedPoint.encodeParts( 2, 0 ), deltaMs );
            break;

        case 10:
            // Ready once total reaches zero or 5000 ms have passed in this state, whichever comes
            // first.
            resolved = accumulate( zero, FixedPoint.encodeParts( 15, 0 ), deltaMs );
            if ( elapsed >= 5000 )
                resolved = true;
            if ( resolved )
                state = 11;
            break;

        case 20:
            accumulate( hundred, FixedPoint.encodeParts( 10, 0 ), deltaMs );
            break;

        default:
            break;
        }
        // Runs in every non-idle state, including 11 and unknown codes: segment targets are
        // resampled, then the new total is recorded, which may mark segments dirty.
        applySegments();
        recordValue( total );
    }

    // Moves total towards target with a speed-limited step; returns true once target is reached.
    private boolean accumulate( FixedValue target, long skewPower, int deltaMs )
    {
        // Reaching the target clears the carried speed, so the next move starts from rest.
        if ( total.isEqualTo( target ) )
        {
            counter.setFromLong( 0L );
            return true;
        }
        FixedPoint deltaValue = FixedPoint.obtain();
        // The gap and speed are turned into positive values by multiplying with the direction, so
        // a single set of comparisons serves both ways; both are multiplied back at the end.
        deltaValue.setFromValue( target ).subtract( total );

        FixedPoint direction = FixedPoint.obtain();
        if ( deltaValue.isNonNegative() )
            direction.setFromLong( 1L );
        else
            direction.setFromLong( -1L );
        deltaValue.multiply( direction );
        counter.multiply( direction );

        FixedPoint proposedStep = FixedPoint.obtain();
        // The speed grows by rate times deltaMs divided by 100000 each tick and is capped at gap
        // times rate divided by 1000, with the cap never below rate divided by 1000, so it slows
        // down near the target.
        proposedStep.setFromLong( skewPower );
        proposedStep.multiplyInt( deltaMs );
        proposedStep.divideLong( 100000L );
        proposedStep.add( counter );

        FixedPoint maxStep = FixedPoint.obtain();
        maxStep.assign( deltaValue );
        maxStep.multiplyLong( skewPower );
        if ( maxStep.isLessThanLong( skewPower ) )
            maxStep.setFromLong( skewPower );
        maxStep.divideLong( 1000L );
        if ( proposedStep.isGreaterThan( maxStep ) )
            counter.assign( maxStep );
        else
            counter.assign( proposedStep );
        proposedStep.release();
        maxStep.release();

        // Distance covered this tick is speed times deltaMs; if it overshoots, the gap and speed
        // snap to zero. For example total 40 and target 100 give a gap of 60: covering 60 or more
        // lands total exactly on 100, covering 15 leaves total at 100 minus 45, which is 55.
        FixedPoint consumed = FixedPoint.obtain();
        consumed.assign( counter );
        consumed.multiplyInt( deltaMs );
        deltaValue.subtract( consumed );
        consumed.release();

        if ( deltaValue.isNonPositive() )
        {
            deltaValue.setFromLong( 0L );
            counter.setFromLong( 0L );
        }
        deltaValue.multiply( direction );
        counter.multiply( direction );
        total.setFromValue( target );
        total.subtract( deltaValue );
        direction.release();
        deltaValue.release();
        return total.equals( target );
    }

    public void setSpan( int index, int count )
    {
        // Maps step index of count onto 10..100: an index of 0 or a count of 0 gives 10, an index
        // at or past count gives 100, otherwise 10 plus 90 times (index minus 1) over count. For
        // example index 3 of 5 gives 10 plus 36, which is 46.
        if ( count == 0 || index == 0 )
        {
            progress.assign( ten );
            return;
        }
        if ( index >= count )
        {
            progress.assign( hundred );
            return;
        }
        progress.assign( hundred ).subtract( ten );
        progress.multiplyInt( index - 1 ).divideInt( count );
        progress.add( ten );
    }

    public FixedValue getCachedResult()
    {
        // Before loadFrom, or after clearAll, the renderer's unscaled limit stands in.
        if ( cachedResult == null )
            return getRenderer().getLimit();
        return cachedResult;
    }

    private void writeState( TextBuilder b )
    {
        b.appendText( "" );
        // Fields are written in the order readState reads them: state, elapsed, then the raw
        // fixed-point total.
        b.appendInt( state );
        b.appendText( "" );
        b.appendInt( elapsed );
        b.appendText( "" );
        b.append( total.rawValue() );
    }

    private boolean readState( PooledIterator tr )
    {
        boolean err = false;
        if ( tr.hasNext() )
        {
            // A state that does not parse falls back to 0, while elapsed and total keep their
            // current values when their text does not parse.
            state = TextUtil.parseInt( (PooledText)tr.next(), 0 );
            if ( !tr.hasNext() )
                err = true;
            else
            {
                elapsed = TextUtil.parseInt( (PooledText)tr.next(), elapsed );
                if ( !tr.hasNext() )
                    err = true;
                else
                {
                    long value = TextUtil.parseLong( (PooledText)tr.next(), total.rawValue() );
                    total.setRaw( value );
                    switch ( state )
                    {
                    default:
                        break;
                    }
                }
            }
        }
        return !err;
    }

    private void buildPoints( TrackedPoints settings )
    {
        releasePoints();
        if ( settings.points != null )
        {
            int count = settings.points.size();
            pendingPoints = PooledList.obtain();
            // Slots are sized first and filled by index, so each point's position in the list
            // matches its position in settings.
            pendingPoints.setSize( count );
            for ( int i = 0; i < count; i++ )
            {
                PointData sp = (PointData)settings.points.get( i );
                SegmentState entry = SegmentState.obtain();
                pendingPoints.set( i, entry );
                if ( sp.sprite != null )
                {
                    // Each sprite is created hidden; updatePoints enables it only while the effect
                    // is running.
                    entry.sprite = screen.views().createComponent( sp.sprite, null );
                    entry.sprite.setEnabled( false );
                }
                entry.animated = sp.animated;
                entry.timeOffset.setFromLong( sp.timeOffset );
                if ( sp.placement != null )
                    entry.placement = sp.placement.copy();
                else
                    entry.placement = Vec3.obtain();
            }
        }
        updatePoints();
    }

    private void releasePoints()
    {
        if ( pendingPoints != null )
        {
            pendingPoints.clear();
            pendingPoints.release();
            pendingPoints = null;
        }
    }

    private void updatePoints()
    {
        if ( pendingPoints == null )
            return;
        PooledIterator iter = pendingPoints.iterator();
        while ( iter.hasNext() )
        {
            SegmentState entry = (SegmentState)iter.next();
            if ( entry.sprite == null ) continue;
            // Stopped effects hide their sprites and skip the costly transform work.
            if ( !isRunning() )
            {
                entry.sprite.setEnabled( false );
                continue;
            }
            FixedPoint time = FixedPoint.obtain();
            time.setFromValue( getTime() );
            Vec3 m = Vec3.obtain();
            Vec2 pt = Vec2.obtain();
            pt.x.assign( entry.placement.x );
            pt.y.assign( entry.placement.y );
            // The current time, converted to radians, is the rotation angle, so the x and y
            // placement circles around the effect's transform while z is kept as is.
            FixedPoint sigma = FixedPoint.copyOf( time ).toRadians();
            Rotation rotation = Rotation.obtain();
            rotation.setAngle( sigma );
            sigma.release();
            pt.rotate( rotation );
            rotation.release();
            m.x.assign( pt.x );
            m.y.assign( pt.y );
            m.z.assign( entry.placement.z );
            pt.release();
            m.add( getTransform() );
            // Animated points are driven by the current time plus their own offset, which staggers
            // otherwise identical sprites.
            if ( entry.animated )
            {
                FixedPoint wrap = FixedPoint.obtain();
                wrap.add( entry.timeOffset );
                wrap.add( time );
                entry.sprite.setTransform( wrap );
                wrap.release();
            }
            entry.sprite.drawMatrix( m );
            entry.sprite.setEnabled( true );
            time.release();
            m.release();
        }
        iter.release();
    }

    private void buildSegments( TrackedPoints settings )
    {
        releaseSegments();
        if ( settings.segments != null )
        {
            int count = settings.segments.size();
            pendingSegments = PooledList.obtain();
            pendingSegments.setSize( count );
            for ( int i = 0; i < count; i++ )
            {
                SegmentData ep = (SegmentData)settings.segments.get( i );
                PointState p = PointState.obtain();
                pendingSegments.set( i, p );
                if ( ep.sprite != null )
                {
                    p.sprite = screen.views().createComponent( ep.sprite, null );
                    p.sprite.setEnabled( false );
                }
                p.timeOffset.setFromLong( ep.timeOffset );
                if ( ep.placement != null )
                    p.placement = ep.placement.copy();
                else
                    p.placement = Vec3.obtain();
                // A missing start or end value becomes zero; the target begins at the start value
                // until applySegments samples the layer.
                if ( ep.start != null )
                    p.startValue = ep.start.toFixed();
                else
                    p.startValue = FixedPoint.fromInt( 0 );
                if ( ep.end != null )
                    p.endValue = ep.end.toFixed();
                else
                    p.endValue = FixedPoint.fromInt( 0 );
                p.targetValue.assign( p.startValue );
            }
            // Created only when segments exist; recordValue returns early without segments, so it
            // never touches a null value.
            lastValue = FixedPoint.obtain();
            lastValue.setFromLong( -1L );
        }
        setDirty();
    }

    private void releaseSegments()
    {
        if ( pendingSegments != null )
        {
            pendingSegments.clear();
            pendingSegments.release();
            pendingSegments = null;
        }
        if ( lastValue != null )
        {
            lastValue.release();
            lastValue = null;
        }
    }

    private void setDirty()
    {
        dirty = true;
    }

    private void refreshSegments()
    {
        // The flag is cleared before the null check, so a dirty mark with no segments is used up
        // as well.
        if ( !dirty )
            return;
        dirty = false;
        if ( pendingSegments == null )
            return;
        PooledIterator iter = pendingSegments.iterator();
        while ( iter.hasNext() )
        {
            PointState p = (PointState)iter.next();
            if ( p.sprite == null ) continue;
            if ( !isRunning() )
            {
                p.sprite.setEnabled( false );
                continue;
            }
            FixedPoint time = FixedPoint.obtain();
            time.setFromValue( getTime() );
            Vec3 m = Vec3.obtain();
            Vec2 pt = Vec2.obtain();
            pt.x.assign( p.placement.x );
            pt.y.assign( p.placement.y );
            FixedPoint sigma = FixedPoint.copyOf( time ).toRadians();
            Rotation rotation = Rotation.obtain();
            rotation.setAngle( sigma );
            sigma.release();
            pt.rotate( rotation );
            rotation.release();
            m.x.assign( pt.x );
            m.y.assign( pt.y );
            m.z.assign( p.placement.z );
            pt.release();
            m.add( getTransform() );

            // Map lastValue from the 0..100 range onto startValue..endValue
            FixedPoint num = FixedPoint.obtain();
            FixedPoint denom = FixedPoint.obtain();
            denom.assign( hundred ).subtract( zero );
            FixedPoint range = FixedPoint.obtain();
            range.assign( p.endValue ).subtract( p.startValue );
            num.assign( lastValue ).subtract( zero );
            num.multiply( range ).divide( denom );
            num.add( p.startValue );
            denom.release();
            range.release();

            // The sampled target acts as a floor when the start value is positive and as a ceiling
            // otherwise, so the shown value never falls behind the layer's sample.
            if ( p.startValue.isPositive() )
            {
                if ( num.isLessThan( p.targetValue ) )
                    num.assign( p.targetValue );
            }
            else
            {
                if ( num.isGreaterThan( p.targetValue ) )
                    num.assign( p.targetValue );
            }
            // Kept without the time terms so that setBoundary can map it back onto the 0..100
            // scale.
            p.shownValue.assign( num );
            num.add( p.timeOffset );
            num.add( time );
            p.sprite.setTransform( num );
            num.release();

            p.sprite.drawMatrix( m );
            p.sprite.setEnabled( true );
            time.release();
            m.release();
        }
        iter.release();
    }

    private void recordValue( FixedValue value )
    {
        if ( pendingSegments == null )
            return;
        if ( !lastValue.equals( value ) )
        {
            lastValue.setFromValue( value );
            setDirty();
        }
    }

    private void applySegments()
    {
        if ( pendingSegments == null )
            return;
        // Without a layer at this id, targets keep their last values.
        LayerHost host = screen.getLayerAt( getLayerId() );
        if ( host == null )
            return;
        PooledIterator iter = pendingSegments.iterator();
        while ( iter.hasNext() )
        {
            PointState p = (PointState)iter.next();
            FixedPoint m_off = FixedPoint.obtain();
            m_off.assign( p.placement.x );
            m_off.add( getOffset() );
            FixedPoint value = FixedPoint.obtain();
            // Samples the layer at the segment's x plus the effect offset; a failed sample falls
            // back to the start value.
            if ( !host.sampleValue( value, m_off ) )
            {
                value.assign( p.startValue );
            }
            else
            {
                FixedPoint span = FixedPoint.obtain();
                span.assign( p.endValue ).subtract( p.startValue );
                // The sample is added toward the end value and clamped there: with start 10 and
                // end 60, a sample of 70 gives 80, clamped to 60; for a decreasing range it is
                // subtracted from start instead.
                if ( span.isNonNegative() )
                {
                    value.add( p.startValue );
                    if ( value.isGreaterThan( p.endValue ) )
                        value.assign( p.endValue );
                }
                else
                {
                    value.negate();
                    value.add( p.startValue );
                    if ( value.isLessThan( p.endValue ) )
                        value.assign( p.endValue );
                }
                span.release();
            }
            // Only a real change marks segments dirty, which keeps flush from redrawing unchanged
            // sprites.
            if ( !p.targetValue.isEqualTo( value ) )
            {
                p.targetValue.assign( value );
                setDirty();
            }
            value.release();
            m_off.release();
        }
        iter.release();
    }

    public boolean findNearest( FixedPoint target, LayerHost host )
    {
        // The target is set to 1 before any check, so it holds 1 when the method returns false.
        target.setFromLong( 1L );
        if ( host == null )
            return false;
        if ( pendingSegments == null )
            return false;
        boolean noneFound = true;
        PooledIterator iter = pendingSegments.iterator();
        while ( iter.hasNext() )
        {
            PointState p = (PointState)iter.next();
            FixedPoint m_off = FixedPoint.obtain();
            m_off.assign( p.placement.x );
            m_off.add( getOffset() );
            FixedPoint distance = FixedPoint.obtain();
            if ( host.sampleLimit( distance, m_off ) )
            {
                // The first sampled limit is always taken and after that only larger ones, so the
                // result is the largest sampled limit, and true means at least one sample worked.
                if ( distance.isGreaterThan( target ) || noneFound )
                {
                    target.assign( distance );
                    noneFound = false;
                }
            }
            distance.release();
            m_off.release();
        }
        iter.release();
        return !noneFound;
    }

    public void flush()
    {
        refreshSegments();
    }

    // bias < 0: minimum, bias > 0: maximum, bias == 0: average of the segments' shown values on the 0..100 scale
    private void setBoundary( FixedPoint out, int bias )
    {
        if ( pendingSegments == null || out == null )
            return;
        int count = 0;
        // Minimum starts from 100 and maximum from 0, so values inside 0..100 always win; the
        // average starts from 0.
        if ( bias < 0 )
            out.assign( hundred );
        else if ( bias > 0 )
            out.assign( zero );
        else
            out.setFromLong( 0L );
        PooledIterator iter = pendingSegments.iterator();
        while ( iter.hasNext() )
        {
            PointState p = (PointState)iter.next();
            FixedPoint range = FixedPoint.obtain();
            range.assign( p.endValue ).subtract( p.startValue );
            // A segment with equal start and end values has no scale to map back onto and is left
            // out of the result, including the average count.
            if ( range.isZero() ) { range.release(); continue; }
            FixedPoint window = FixedPoint.obtain();
            window.assign( hundred ).subtract( zero );
            FixedPoint candidate = FixedPoint.obtain();
            candidate.assign( p.shownValue );
            candidate.subtract( p.startValue );
            // Candidate is (shown minus start) times 100 over (end minus start); for example start
            // 20, end 70 and shown 45 give 25 times 100 over 50, which is 50.
            candidate.multiply( window ).divide( range );
            candidate.add( zero );

            if ( bias < 0 )
            {
                if ( candidate.isLessThan( out ) )
                    out.assign( candidate );
            }
            else if ( bias > 0 )
            {
                if ( candidate.isGreaterThan( out ) )
                    out.assign( candidate );
            }
            else
            {
                out.add( candidate );
                count++;
            }
            candidate.release();
            range.release();
            window.release();
        }
        iter.release();
        // An average over no usable segments stays at 0 rather than being divided by zero.
        if ( bias == 0 && count > 0 )
            out.divideInt( count );
    }

    private void initFrom( TrackedPoints settings )
    {
        releaseSaved();
        // The text is taken from the screen and handed back to it through releaseText.
        savedState = screen.resolveText( settings.label );
        duration = settings.duration;
        delay = 0;
        onExpired();
    }

    private void releaseSaved()
    {
        screen.releaseText( savedState );
        savedState = null;
    }

    private void countDown( int deltaMs )
    {
        // The countdown runs only while delay is positive; on expiry it is clamped to 0 so it
        // fires once.
        if ( delay > 0 )
        {
            delay -= deltaMs;
            if ( delay <= 0 )
            {
                delay = 0;
                onExpired();
            }
        }
    }

    private void onExpired()
    {
    }

    protected void recycle()
    {
        super.recycle();
        // After the base recycle the point sprites are redrawn, and they are hidden unless the
        // effect is still running.
        markDirty();
    }

    public static TimedEffect obtain( ScreenView owner )
    {
        // A pooled instance keeps whatever fields it had; only screen is reassigned here, so
        // callers rely on loadFrom to rebuild the rest.
        TimedEffect obj = (TimedEffect)pool.obtain();
        obj.screen = owner;
        return obj;
    }

    public void release()
    {
        pool.free( this );
    }

    public void deactivate()
    {
        // Clears active directly, without the point redraw that setActive performs.
        super.deactivate();
        active = false;
    }

    public void destroy()
    {
        // Handles and sprite lists are released while screen is still set, because releaseSaved
        // uses it, and screen is cleared only after detaching.
        clearAll();
        screen.detach( this );
        screen = null;
        super.destroy();
    }

    /**
     * Filled once when the class loads; the first entry is the message resetFrom throws when there
     * is no renderer.
     */
    private static final String[] strings = { decode( "" ), decode( "" ) };

    // XOR-decodes an obfuscated string constant with a repeating 5-character key
    private static String decode( String string )
    {
        char[] chars = string.toCharArray();
        for ( int c = 0; c < chars.length; c++ )
            chars[c] ^= (char)(c % 5 != 0 ? c % 5 != 1 ? c % 5 != 2 ? c % 5 != 3 ? 15 : 114 : 82 : 100 : 120);
        return new String( chars ).intern();
    }
}
