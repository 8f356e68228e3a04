/*
 * Sends JSON requests to WidgetSandboxIntl.format and compares the text it returns for each kind:
 * plural, number, date, relative time, list, compare and upper case. A request carries a kind, a
 * locale (a tag or an array of tags), a value, and optional opts. Bad JSON or an unknown kind
 * gives an empty string rather than an exception.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetSandboxIntlTest {

    private static String format(String json) {
        return WidgetSandboxIntl.format(json);
    }

    @Test
    public void pluralCategoriesFollowTheLocale() {
        // English puts 1 in "one". Russian puts 3 in "few", a category English lacks.
        assertEquals("one", format("{\"kind\":\"plural\",\"locale\":\"en\",\"value\":1}"));
        // The locale may also be given as an array of tags.
        assertEquals("other", format("{\"kind\":\"plural\",\"locale\":[\"en-US\"],\"value\":2}"));
        assertEquals("few", format("{\"kind\":\"plural\",\"locale\":\"ru\",\"value\":3}"));
    }

    @Test
    public void numbersHonourTheirOptions() {
        // With maximumFractionDigits 1, 1234.56 rounds to 1234.6, and English grouping adds the
        // comma.
        assertEquals("1,234.6", format("{\"kind\":\"number\",\"locale\":\"en\",\"value\":1234.56,\"opts\":{\"maximumFractionDigits\":1}}"));
        // minimumFractionDigits pads 1234.5 to two places, and useGrouping false drops the comma.
        assertEquals("1234.50", format("{\"kind\":\"number\",\"locale\":\"en\",\"value\":1234.5,\"opts\":{\"minimumFractionDigits\":2,\"useGrouping\":false}}"));
        // Percent style multiplies by 100, so 0.25 shows as 25%.
        assertEquals("25%", format("{\"kind\":\"number\",\"locale\":\"en\",\"value\":0.25,\"opts\":{\"style\":\"percent\"}}"));
        // Euro in English gets the € sign and two fraction digits.
        assertEquals("€3.00", format("{\"kind\":\"number\",\"locale\":\"en\",\"value\":3,\"opts\":{\"style\":\"currency\",\"currency\":\"EUR\"}}"));
    }

    @Test
    public void datesAndRelativeTimes() {
        // 86400000 ms is one day after the epoch, which is 2 January in UTC, shown month first for
        // en-US.
        assertEquals("1/2/1970", format("{\"kind\":\"date\",\"locale\":\"en-US\",\"value\":86400000,\"opts\":{\"timeZone\":\"UTC\"},\"method\":\"toLocaleDateString\"}"));
        assertEquals("January 1970", format("{\"kind\":\"date\",\"locale\":\"en\",\"value\":0,\"opts\":{\"timeZone\":\"UTC\",\"year\":\"numeric\",\"month\":\"long\"}}"));
        // The plural unit "days" is accepted, and without numeric auto the output stays numeric.
        assertEquals("3 days ago", format("{\"kind\":\"relative\",\"locale\":\"en\",\"value\":-3,\"unit\":\"days\"}"));
        // Numeric auto gives a word for one day ahead but keeps numbers for hours, as the next
        // line shows.
        assertEquals("tomorrow", format("{\"kind\":\"relative\",\"locale\":\"en\",\"value\":1,\"unit\":\"day\",\"opts\":{\"numeric\":\"auto\"}}"));
        assertEquals("in 2 hours", format("{\"kind\":\"relative\",\"locale\":\"en\",\"value\":2,\"unit\":\"hour\",\"opts\":{\"numeric\":\"auto\"}}"));
    }

    @Test
    public void listsComparisonsAndCase() {
        assertEquals("a, b, and c", format("{\"kind\":\"list\",\"locale\":\"en\",\"value\":[\"a\",\"b\",\"c\"]}"));
        // Locale collation puts apple before Banana despite the case, whereas a plain code-point
        // order would put 'B' first.
        assertEquals("-1", format("{\"kind\":\"compare\",\"locale\":\"en\",\"a\":\"apple\",\"b\":\"Banana\"}"));
        // Turkish upper-cases a dotted i to a dotted capital İ.
        assertEquals("İ", format("{\"kind\":\"upper\",\"locale\":\"tr\",\"value\":\"i\"}"));
    }

    @Test
    public void malformedOrUnknownRequestsGiveEmptyText() {
        // Truncated JSON is caught and gives empty text.
        assertEquals("", format("{"));
        assertEquals("", format("{\"kind\":\"weather\"}"));
    }
}
