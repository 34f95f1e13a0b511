/*
 * Buffers system log entries in a lazily created singleton and flushes them to the database log
 * table once the database reports it is initialised.
 */
package unnamed;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.Model.SysLog;

import java.util.ArrayList;

public class SysLogStore {

    private static SysLogStore instance = null;

    public static SysLogStore getInstance(){
        if (instance == null){
            instance = new SysLogStore();
        }
        return instance;
    }

    private ArrayList<SysLog> logs = new ArrayList<SysLog>();

    private SysLogStore(){
    }

    /**
     * Keeps the entry; once the database is initialised, the kept entries go to the log table.
     */
    public void addLog(SysLog log){
        // Example: three entries added before initialisation stay buffered; a fourth added
        // afterwards saves all four in one call and empties the buffer.
        synchronized (logs) {
            logs.add(log);
            if (DataBase.dataBaseIsInitial) {
                DataBase.getInstance().saveLogList(logs);
                logs.clear();
            }
        }
    }

}
