/*
 * Runs on a timer to detect a long press and to drive repaints of the owner canvas. While the
 * pointer is down and not dragging, it counts hold ticks. Once the count reaches the canvas fps
 * value, it dispatches a pointer event of kind 6 at the stored position. Every run then advances
 * the tick count and picks one screen action: go back when no screen is set, flush pending
 * repaints, repaint a focusable screen periodically, or call tick for a non-focusable one.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask extends TimerTask
{

    private final MainCanvas2 owner_field;

    public final void run()
    {

    	if(MainCanvas2.isReady(owner_field)){
    		if ( MainCanvas2.isPointerDown(owner_field) && !MainCanvas2.isPointerDragging(owner_field))
    		{
    			// the mouse hold
    			if (MainCanvas2.getHoldTicks(owner_field) < MainCanvas2.getFps(owner_field))
    			{
    				MainCanvas2.incrementHoldTicks(owner_field);
    			}
    			else
    			{
    				// Clearing the down flag before dispatching makes the hold fire once per
    				// press; later runs take the else branch until the pointer is pressed again.
    				MainCanvas2.resetHoldTicks(owner_field, 0);
    				MainCanvas2.clearPointerDown(owner_field, false);
    				MainCanvas2.dispatchPointer(owner_field, MainCanvas2.getPointerX(owner_field), MainCanvas2.getPointerY(owner_field), 6);
    			}
    		}
    		else
    		{
    			MainCanvas2.resetHoldTicks(owner_field, 0);
    			MainCanvas2.clearPointerDown(owner_field, false);
    		}
    	}
        MainCanvas2.incrementTickCount(owner_field);
        try{
            if (MainCanvas2.getScreen(owner_field) == null)
            {
                owner_field.goBack();
                return;
            }
            if (MainCanvas2.getRepaintRequests(owner_field) > 0)
                owner_field.repaintBounds();
            else
            if (MainCanvas2.getScreen(owner_field).isFocusable())
            {
                // Repaints once every layer ticks, e.g. every third tick when layer is 3. Any
                // throwable in this block, including a zero layer, is swallowed.
                if (MainCanvas2.getTickCount(owner_field) % MainCanvas2.getScreen(owner_field).layer == 0)
                    owner_field.repaintRegion(MainCanvas2.getScreen(owner_field).getBounds());
            } else
            if (!MainCanvas2.getScreen(owner_field).isFocusable())
                MainCanvas2.tick(owner_field);
        } catch(Throwable t){
        }
        return;
    }

    PollTask(MainCanvas2 os)
    {
        this(os, (byte)0);
    }

    private PollTask(MainCanvas2 os, byte flag)
    {
        owner_field = os;
    }
}
