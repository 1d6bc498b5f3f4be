/*
 * A link movement method for TextViews that maps a touch to the clickable span under it. A press
 * selects the span's text. A release either opens a URL span through LinkNavigator with the
 * listener's host, or runs the span's own onClick. Touches outside any span clear the selection
 * and then go to the default handling, as every other action does.
 */
package app.web.url;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.feature.content.link.LinkClickHandler;
import app.feature.content.link.LinkNavigator;

public class UrlLinkMovement extends LinkMovementMethod {
    /**
     * When set, this must be a LinkClickHandler, because URL taps cast it to that type. When it is
     * null, URL spans run their own onClick.
     */
    public ClickListener listener = null;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Removing the padding and adding the scroll turns view coordinates into layout
            // coordinates, so the offset lookup lands on the touched character.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (links[0] instanceof URLSpan && listener != null) {
                        Uri tapped = Uri.parse(((URLSpan) links[0]).getURL());
                        LinkClickHandler handler = (LinkClickHandler) listener;
                        LinkNavigator.openLink(handler.host, tapped.toString());
                    } else {
                        links[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                // Returning true consumes both the press and the release over a link.
                return true;
            } else
                Selection.removeSelection(buffer);
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * An empty marker type; the listener field is only ever used through its cast.
     */
    public interface ClickListener {

    }
}
