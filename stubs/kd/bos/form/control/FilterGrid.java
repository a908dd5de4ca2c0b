// Stand-in for the platform's filter grid: its columns, entity and the condition a person sets.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns;
    private FilterCondition condition = new FilterCondition();

    public void setFilterColumns(List<Map<String, Object>> columns) { this.filterColumns = columns; }
    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }
    /**
     * setEntityNumber ignores the entity number in this stub, while the platform's filter grid
     * builds its conditions on the entity so named.
     */
    public void setEntityNumber(String entityNumber) { }
    public void SetValue(FilterCondition condition) { this.condition = condition; }
    public FilterGridState getFilterGridState() { return new FilterGridState(condition); }

    public static class FilterGridState {
        private final FilterCondition condition;

        FilterGridState(FilterCondition condition) { this.condition = condition; }

        public FilterCondition getFilterCondition() { return condition; }
    }
}
