/*
 * Turns HTML text into clickable TextView content and splits mailto links into their parts.
 * setDescription runs buildLinks, which reads every anchor with Jsoup into an NXLink, or an
 * InvalidLink when its URL is not allowed, then getSpannable, which swaps each anchor's HTML for
 * its display text, renders the HTML and attaches each link as a span over that text. One click
 * listener, shared by all links, shows an invalid-URL dialog for InvalidLink and otherwise opens
 * the URL through Navigator. MailtoLinkParts works on its own, on a single mailto string.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigator.NavigationType;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.view.ListTagHandler;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NXLinkify {
    private static final String TAG = NXLinkify.class.getSimpleName();

    /**
     * Returns one link per anchor, in document order, which getSpannable relies on when it
     * searches the rendered text from front to back.
     */
    protected static List<NXLink> buildLinks(String text, NXLink.OnClickListener onClickListener, boolean allowNx) {
		Document doc = Jsoup.parse(text);
		Elements links = doc.select("a");
		List<NXLink> nxLinks = new ArrayList<NXLink>();
		for (Element link : links) {
			String originalText = link.outerHtml();
			String url = link.attr("href");
			// The anchor's inner HTML is unescaped and bracketed by two zero-width spaces, which
			// are invisible but are part of the string that getSpannable searches for and spans.
			String displayText = "\u200B" + StringEscapeUtils.unescapeHtml4(link.html()) + "\u200B";
			// NX URLs count as valid only when allowNx is true; other URLs are valid only if
			// Navigator supports them. Rejected links are still kept as InvalidLink, so they stay
			// clickable and show the invalid-URL dialog.
			if (NavigationType.isNXUrl(url)) {
				if (allowNx) {
					nxLinks.add(new NXLink(originalText, url, displayText, onClickListener));
                } else {
                    nxLinks.add(new InvalidLink(originalText, url, displayText, onClickListener));
                }
			} else if(Navigator.isSupportedURL(url)){
				nxLinks.add(new NXLink(originalText, url, displayText, onClickListener));
			} else{
                nxLinks.add(new InvalidLink(originalText, url, displayText, onClickListener));
            }
		}
		return nxLinks;
	}

    static Spannable getSpannable(List<NXLink> links, String text) {
        String modifiedText = text;
        for (NXLink link : links) {
            // String.replace swaps every copy of the anchor's HTML, so a repeated anchor becomes
            // several copies of its display text.
            modifiedText = modifiedText.replace(link.getOriginalText(), link.getDisplayText());
        }
        // ListTagHandler is passed so that list tags, which Html.fromHtml does not handle itself,
        // get rendered too.
        Spanned spanned = Html.fromHtml(modifiedText, null, new ListTagHandler());
        String spanString = null;
        Spannable spannable = null;
        if (spanned != null) {
            spannable = SpannableString.valueOf(spanned);
            spanString = spanned.toString();
        } else {
            spannable = new SpannableString(modifiedText);
            spanString = modifiedText;
        }
        String modified = spanString;
        int offset = 0;
        // Each search starts after the previous match, so links with identical text get successive
        // occurrences. For example, with rendered text "ab[X]cd[X]", the first link is found at 2,
        // spans 2 to 5, and offset becomes 5; the second is found at index 2 of "cd[X]", so it
        // spans 7 to 10. A link that is not found is skipped and leaves the offset unchanged.
        for (NXLink link : links) {
            String textToFind = link.getDisplayText();
            int index = modified.indexOf(textToFind);
            if (index > -1 && textToFind != null) {
                int linkStart = offset + index;
                int linkEnd = linkStart + textToFind.length();
                spannable.setSpan(link, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                modified = spanString.substring(linkEnd);
                offset = linkEnd;
            }
        }
        return spannable;
    }

	/**
	 * Allows NX links by default.
	 */
	public static void setDescription(String descText, TextView targetTextView, Context context) {
        setDescription(descText, targetTextView, context, true);
    }

    public static void setDescription(String descText, TextView targetTextView, final Context context, boolean allowNx) {
        NXLink.OnClickListener onClickListener = new NXLink.OnClickListener() {
            @Override
            public void onClick(NXLink link) {
                if (link instanceof InvalidLink) {
                    SimpleAlertDialogBuilder.showInvalidURLDialog(context);
                } else {
                    String linkUrl = link.getUrl();

                    // Only http and https links are logged as external page views; every valid
                    // link is opened either way.
                    if (URLUtil.isHttpUrl(linkUrl) || URLUtil.isHttpsUrl(linkUrl)) {
                        AnalyticsEngine.logExternalWebPageMetrics(
                                TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                linkUrl
                        );
                    }

                    Navigator.getInstance().openUrl(link.getUrl(), context);
                }
            }
        };
        List<NXLink> links = buildLinks(descText, onClickListener, allowNx);
        Spannable spannable = getSpannable(links, descText);
        // Trailing whitespace left at the end of the rendered HTML is removed before the text is
        // set.
        targetTextView.setText(StringUtility.trimTrailingWhitespace(spannable));
    }

    /**
     * Fields the link does not contain stay null in the returned parts.
     */
    public static MailtoLinkParts parse(String mailtoLink) {
        return new MailtoLinkParts(mailtoLink);
    }

    public static class MailtoLinkParts {
        private String MAILTO = "mailto:";
        private String QUESTION_MARK = "?";
        private String AMPERSAND = "&";
        private String ENCODED_AMPERSAND = "&amp;";
        private String EQUAL = "=";

        private String CC = "cc";
        private String BCC = "bcc";
        private String SUBJECT = "subject";
        private String BODY = "body";

        public MailtoLinkParts(String mailtoLink) {
            split(mailtoLink);
        }

        // Parses the mailto link and sets the different parts of the mail.
        private void split(String mailtoLink) {
            // Without "mailto:", nothing is set and every getter returns null.
            if (mailtoLink.contains(MAILTO)) {
                int toStart = mailtoLink.indexOf(MAILTO) + MAILTO.length();
                int toEnd = mailtoLink.length();

                // The header fields follow the question mark as key=value pairs
                if (mailtoLink.indexOf(QUESTION_MARK, toStart) >= 0) {
                    toEnd = mailtoLink.indexOf(QUESTION_MARK);

                    // Skip the "?"
                    int fieldStart = toEnd + 1;
                    int fieldEnd = mailtoLink.length();

                    String delimiter = AMPERSAND;
                    // If "&amp;" appears anywhere after the "?", it becomes the only delimiter, so
                    // a plain "&" in the same link no longer splits fields.
                    if (mailtoLink.indexOf(ENCODED_AMPERSAND, fieldStart) >= 0) {
                        delimiter = ENCODED_AMPERSAND;
                    }

                    String[] fields = mailtoLink.substring(fieldStart, fieldEnd).split(delimiter);
                    for (String field : fields) {
                        // A value that itself contains "=" splits into more than two parts and is
                        // dropped by the check below.
                        String[] tuple = field.split(EQUAL);

                        // If it's not in (key=value) format, do not process it.
                        if (tuple.length != 2 || StringUtility.isNullOrEmpty(tuple[0]) || StringUtility.isNullOrEmpty(tuple[1])) {
                            continue;
                        }

                        // Keys are matched without regard to case. Values are kept as written,
                        // without URL decoding, and a repeated key overwrites the earlier value.
                        // Unknown keys are ignored.
                        String fieldName = tuple[0].toLowerCase();
                        String fieldValue = tuple[1];

                        if (fieldName.equals(CC)) {
                            setCc(fieldValue);
                        } else if (fieldName.equals(BCC)) {
                            setBcc(fieldValue);
                        } else if (fieldName.equals(SUBJECT)) {
                            setSubject(fieldValue);
                        } else if (fieldName.equals(BODY)) {
                            setBody(fieldValue);
                        }
                    }
                }

                // The recipient is set last and is an empty string when nothing comes between
                // "mailto:" and "?".
                setTo(mailtoLink.substring(toStart, toEnd));
            }
        }

        private String to;
        public String getTo() {
            return to;
        }
        public void setTo(String to) {
            this.to = to;
        }

        private String cc;
        public String getCc() {
            return cc;
        }
        public void setCc(String cc) {
            this.cc = cc;
        }

        private String bcc;
        public String getBcc() {
            return bcc;
        }
        public void setBcc(String bcc) {
            this.bcc = bcc;
        }

        private String subject;
        public String getSubject() {
            return subject;
        }
        public void setSubject(String subject) {
            this.subject = subject;
        }

        private String body;
        public String getBody() {
            return body;
        }
        public void setBody(String body) {
            this.body = body;
        }
    }
}
