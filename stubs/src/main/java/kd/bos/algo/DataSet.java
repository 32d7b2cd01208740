// Stand-in of the host platform: the rows of a query; hasNext/next leave copy() whole.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private static final Pattern EQUALS = Pattern.compile("\\s*([\\w.]+)\\s*=\\s*'(.*)'\\s*");
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    /** Keeps the rows where a field equals a text: "field = 'x'". */
    public DataSet filter(String expression) {
        Matcher m = EQUALS.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("不支持的过滤条件：" + expression);
        }
        return new DataSet(rows.stream().filter(row -> m.group(2).equals(row.getString(m.group(1))))
            .collect(Collectors.toList()));
    }

    @Override
    public void close() {
    }
}
