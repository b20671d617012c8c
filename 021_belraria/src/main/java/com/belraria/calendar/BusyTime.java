/*
 * Keeps busy ranges as a doubly linked list ordered by start value. addTime can be called on any
 * node: it either widens that node, inserts a new node next to it, or hands the range on to the
 * neighbour in that direction. getRoot walks the previous links back to the head, and toJSONString
 * starts there, so serializing from any node gives the whole list in order.
 */
package com.belraria.calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONSerializable;

class BusyTime
    implements JSONSerializable
{

    BusyTime(int startDecimal, int endDecimal)
    {
        this.startDecimal = startDecimal;
        this.endDecimal = endDecimal;
    }

    /**
     * The cases are tested in order, so a range covering both ends of this node is caught by the
     * widening case first. Widening changes only this node; its neighbours are not checked again.
     */
    synchronized void addTime(int newStart, int newEnd)
    {
        if (newStart >= startDecimal && newEnd <= endDecimal)
        {
            // Completely encapsulated in the existing timeframe, do nothing
            return;
        }
        else if (newStart <= startDecimal && newEnd >= endDecimal)
        {
            // Completely encapsulates existing timeframe
            startDecimal = newStart;
            endDecimal = newEnd;
        }
        else if (newStart >= startDecimal && newStart <= endDecimal && newEnd > endDecimal)
        {
            // New time starts inside the current block and ends after it
            endDecimal = newEnd;
        }
        else if (newStart < startDecimal && newEnd >= startDecimal && newEnd <= endDecimal)
        {
            // New time starts before the current block and ends inside it
            startDecimal = newStart;
        }
        else if (newStart > endDecimal)
        {
            // Event is later than the current block
            if (next == null)
            {
                next = new BusyTime(newStart, newEnd);
                next.previous = this;
            }
            else if (newEnd < next.startDecimal)
            {
                // For nodes [9,10] and [14,15], calling addTime(11,12) on the first lands here: 11
                // > 10 and 12 < 14, so a new node is linked in between them.
                BusyTime newNext = new BusyTime(newStart, newEnd);
                newNext.previous = this;
                newNext.next = this.next;
                next.previous = newNext;
                next = newNext;
            }
            else
            {
                // The range reaches the next node, so that node decides whether to merge it or
                // place it.
                next.addTime(newStart, newEnd);
            }
        }
        else if (newEnd < startDecimal)
        {
            // Event is earlier than the current block
            if (previous == null)
            {
                previous = new BusyTime(newStart, newEnd);
                previous.next = this;
            }
            else if (newStart > previous.endDecimal)
            {
                // Mirror of the insert-after case: the range lies strictly between previous and
                // this, so it is linked in between.
                BusyTime newPrevious = new BusyTime(newStart, newEnd);
                newPrevious.next = this;
                newPrevious.previous = previous;
                previous.next = newPrevious;
                previous = newPrevious;
            }
            else
            {
                previous.addTime(newStart, newEnd);
            }
        }
        else
        {
            throw new RuntimeException("There's a bug in the BusyTime.addTime() method!");
        }
    }

    public synchronized BusyTime getRoot()
    {
        return getRootRecursively(this);
    }

    /**
     * Recursion depth equals the number of nodes before node.
     */
    private BusyTime getRootRecursively(BusyTime node)
    {
        if (node.previous == null)
        {
            return node;
        }
        else
        {
            return getRootRecursively(node.previous);
        }
    }

    BusyTime previous;
    BusyTime next;
    int startDecimal;
    int endDecimal;

    @Override
    public JSONObject toJSONObject()
    {
        JSONObject obj;
        try
        {
            // Wraps the array under the key busyTimes; on a JSONException the trace is printed and
            // an empty object is returned.
            obj = new JSONObject("{\"busyTimes\":" + toJSONString() + "}");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            obj = new JSONObject();
        }
        return obj;
    }

    @Override
    public String toJSONString()
    {
        StringBuilder json = new StringBuilder();

        json.append("[");

        BusyTime node = getRoot();

        while (node != null)
        {
            json.append("{\"start_decimal\":");
            json.append(node.startDecimal);
            json.append(",\"end_decimal\":");
            json.append(node.endDecimal);
            json.append("}");

            node = node.next;

            // A comma goes only between nodes; the root is always written, so the array is never
            // empty.
            if (node != null)
            {
                json.append(",");
            }
        }

        json.append("]");

        return json.toString();
    }
}
