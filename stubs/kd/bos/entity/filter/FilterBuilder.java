// Stand-in for the platform's filter builder: the condition as a script, as readable text built
// from the entity's field captions, and as a query filter.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private static final Map<String, String> WORDS = new HashMap<>();

    static {
        WORDS.put("=", "等于");
        WORDS.put("!=", "不等于");
        WORDS.put(">", "大于");
        WORDS.put("<", "小于");
        WORDS.put(">=", "大于等于");
        WORDS.put("<=", "小于等于");
    }

    private final MainEntityType entityType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public String[] buildFilterScript() {
        Map<String, String> captions = new HashMap<>();
        for (FilterField f : EntityTypeUtil.getFilterFields(new GetFilterFieldsParameter(entityType))) {
            captions.put(f.getFieldName(), f.getCaption());
        }
        StringBuilder script = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String sep = script.length() > 0 ? " AND " : "";
            script.append(sep).append(row.getFieldName()).append(' ').append(row.getCompareType()).append(" '").append(row.getValue()).append('\'');
            text.append(sep.isEmpty() ? "" : " 并且 ").append(captions.getOrDefault(row.getFieldName(), row.getFieldName()))
                    .append(' ').append(WORDS.getOrDefault(row.getCompareType(), row.getCompareType())).append(' ').append(row.getValue());
        }
        return new String[]{script.toString(), text.toString()};
    }

    /** The condition as a query filter, or null when it has no rows. */
    public QFilter getQFilter() {
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }
}
