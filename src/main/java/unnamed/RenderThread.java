/*
 * Drives animation for the PageScreen in Theme.screen. About every 50 ms it ticks the screen and
 * the registered TickListeners with one shared DragState, repaints the dirty region they collected
 * and sleeps for the rest of the frame. After 180000 ms without input it drops to one check a
 * second. After more than 20 further idle checks it parks on the Clock's monitor until woken.
 * Exceptions restart the loop without resetting its delay, idle count or DragState.
 */
package unnamed;

public final class RenderThread extends Thread
{
    /**
     * Static and shared by all screens; addListener ignores duplicates, and the frame loop stops
     * at the first null entry of its array.
     */
    private static ObjectList listeners;

    public final void run()
    {
        long delay = 50L;
        DragState dragState = new DragState();
        int idleCount = 0;
        while (true)
        {
            try
            {
                while (true)
                {
                    PageScreen screen;
                    if ((screen = Theme.screen) != null && screen.shown)
                    {
                        long now = System.currentTimeMillis();
                        if (now - screen.lastInputTime < 180000L)
                        {
                            screen.onTick(now, dragState);
                            if (listeners != null)
                            {
                                Object[] items = listeners.toArray();
                                TickListener tickListener;
                                for (int j = 0; j < items.length && (tickListener = (TickListener) items[j]) != null; j++)
                                    tickListener.onTick(now, dragState);
                            }
                            if (dragState.dirty)
                            {
                                // The region is widened by one pixel each way, cleared, and
                                // painted at once through serviceRepaints before the frame is
                                // timed.
                                screen.repaintRegion(dragState.getX(), dragState.getY(), dragState.getWidth() + 1, dragState.getHeight() + 1);
                                dragState.reset();
                                Clock.peekInstance().serviceRepaints();
                            }
                            // Example: a frame taking 12 ms sleeps 38 ms; one taking 60 ms sets
                            // the sentinel that sleeps 10 ms.
                            long elapsed = System.currentTimeMillis() - now;
                            // a frame that overran its 50 ms budget only gets a short pause
                            if (elapsed >= 50L)
                                delay = -2147483648L;
                            else
                                delay = 50L - elapsed;
                        } else if (delay != 1000L)
                        {
                            // The first idle pass after activity switches to one-second sleeps and
                            // restarts the idle count.
                            delay = 1000L;
                            idleCount = 0;
                        } else if (++idleCount > 20)
                        {
                            // After more than 20 idle one-second passes it marks the clock as
                            // awaiting input and blocks in wait() until another thread notifies
                            // the clock; continue skips the sleep.
                            idleCount = 0;
                            Clock clock;
                            if ((clock = Clock.peekInstance()) != null)
                            {
                                synchronized (clock)
                                {
                                    clock.markAwaitingInput(true);
                                    clock.wait();
                                    continue;
                                }
                            }
                        }
                        if (delay == -2147483648L)
                            Thread.sleep(10L);
                        else
                            Thread.sleep(delay);
                        System.currentTimeMillis();
                        continue;
                    }
                    // With no screen shown, it polls once a second.
                    delay = 1000L;
                    Thread.sleep(1000L);
                }
            }
            catch (InterruptedException _ex)
            {
                // keep the render loop running
            }
            catch (Exception _ex)
            {
                // keep the render loop running
            }
        }
    }

    public static void addListener(TickListener listener)
    {
        if (listeners == null)
            listeners = new ObjectList();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(TickListener listener)
    {
        if (listeners != null)
            listeners.remove(listener);
    }

}
