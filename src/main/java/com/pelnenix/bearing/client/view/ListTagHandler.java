package com.pelnenix.bearing.client.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders HTML lists that Html.fromHtml leaves to a tag handler: each li starts a new line with a
 * bullet, or with its number inside an ol.
 */
public class ListTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: the next number for an ol, -1 for a ul.
     */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            if (opening) {
                lists.push("ol".equalsIgnoreCase(tag) ? 1 : -1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if ("li".equalsIgnoreCase(tag) && opening) {
            newLine(output);
            for (int i = 1; i < lists.size(); i++) {
                output.append("\t");
            }
            Integer number = lists.isEmpty() ? -1 : lists.pop();
            if (number > 0) {
                output.append(String.valueOf(number)).append(". ");
                lists.push(number + 1);
            } else {
                output.append("\u2022 ");
                lists.push(number);
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
