package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Two things share this class. Its static helpers work on the contact lists (Vectors of entries
 * compared with equals, optionally kept in the order of an EntryComparator). An instance is one
 * laid-out piece of a draft body: a text run (kind 0, value a String drawn with font), an emoticon
 * (kind 1, value an Integer index) or a picture marker (kind 2, value an Integer picture index),
 * placed at offset inside its row.
 */
public final class ItemList
{
    /** The draft screen this piece belongs to. */
    public ChatPostScreen owner;
    /** The text run (String) or the emoticon / picture index (Integer). */
    public Object value;
    /** 0 text, 1 emoticon, 2 picture. */
    public int kind;
    /** Row of the layout the piece sits in, counted from 0. */
    public int row;
    /** Position of the piece inside the layout, in pixels. */
    public Rect offset = new Rect();
    /** Font of a text run; null for the other kinds. */
    public Font font;

    public ItemList(ChatPostScreen owner, Object value, int kind, int row)
    {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
        this.row = row;
    }

    /** Position of the first element equal to item, or -1. */
    public static int indexOf(Vector list, Object item)
    {
        if (list == null || item == null)
        {
            return -1;
        }
        for (int i = 0; i < list.size(); i++)
        {
            if (item.equals(list.elementAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** The list's own element equal to item, or null. */
    public static Object find(Vector list, Object item)
    {
        int i = indexOf(list, item);
        return i < 0 ? null : list.elementAt(i);
    }

    /**
     * The list's element matching item: with a comparator, the first one it orders equal to item;
     * without one, the first equal element. Null when none matches.
     */
    public static Object findEqual(Vector list, Object item, EntryComparator comparator)
    {
        if (comparator == null)
        {
            return find(list, item);
        }
        if (list == null || item == null)
        {
            return null;
        }
        for (int i = 0; i < list.size(); i++)
        {
            Object element = list.elementAt(i);
            if (comparator.compare(item, element) == 0 && item.equals(element))
            {
                return element;
            }
        }
        return null;
    }

    public static boolean containsItem(Vector list, Object item)
    {
        return indexOf(list, item) >= 0;
    }

    /** Appends item when no equal element is listed; true when it was added. */
    public static boolean addIfAbsent(Vector list, Object item)
    {
        if (list == null || item == null || indexOf(list, item) >= 0)
        {
            return false;
        }
        list.addElement(item);
        return true;
    }

    /**
     * Inserts item before the first element the comparator orders after it, so a list built only
     * through this stays sorted. Nothing is inserted when an equal element is already listed.
     */
    public static boolean addSorted(Vector list, Object item, EntryComparator comparator)
    {
        if (list == null || item == null || indexOf(list, item) >= 0)
        {
            return false;
        }
        int at = list.size();
        if (comparator != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                if (comparator.compare(item, list.elementAt(i)) < 0)
                {
                    at = i;
                    break;
                }
            }
        }
        list.insertElementAt(item, at);
        return true;
    }

    /** Removes the element equal to item; true when one was listed. */
    public static boolean removeIfPresent(Vector list, Object item)
    {
        int i = indexOf(list, item);
        if (i < 0)
        {
            return false;
        }
        list.removeElementAt(i);
        return true;
    }

    /**
     * Removes the element matching item (see findEqual for the role of the comparator); true when
     * one was listed.
     */
    public static boolean takeIfPresent(Vector list, Object item, EntryComparator comparator)
    {
        Object element = findEqual(list, item, comparator);
        if (element == null)
        {
            return false;
        }
        list.removeElement(element);
        return true;
    }

    /**
     * When an element equal to item is listed, item takes its place in the list and gets the
     * given status as its priority; true in that case.
     */
    public static boolean setStatusIfPresent(Vector list, ChatEntry item, int status)
    {
        int i = indexOf(list, item);
        if (i < 0)
        {
            return false;
        }
        item.setPriority((short) status);
        list.setElementAt(item, i);
        return true;
    }
}
