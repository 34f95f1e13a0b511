package unnamed;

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

    public void addLog(SysLog log){

    }

}
