// Stand-in for the platform's join of two data sets: key pairs, the selected fields, then finish
// gives the joined data set (an H2 query, see host.db.SqlDataSet).
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    DataSet finish();
}
