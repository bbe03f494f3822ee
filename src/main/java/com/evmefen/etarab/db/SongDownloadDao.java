/*
 * Stores song download records and adds two queries keyed on the state column. One fetches records
 * in any of the given states. The other moves every record in one state to another with a single
 * UPDATE statement.
 */
package com.evmefen.etarab.db;

import com.evmefen.etarab.entities.SongDownload;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class SongDownloadDao extends RuntimeExceptionDao<SongDownload, String> {

    public SongDownloadDao(Dao<SongDownload, String> selfDao) {
        super(selfDao);
    }

    public List<SongDownload> queryForState(SongDownload.State... states) {
        try {
            return queryBuilder().where().in("state", Arrays.asList(states)).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void changeState(SongDownload.State from, SongDownload.State to) {
        try {
            UpdateBuilder<SongDownload, String> updateBuilder = updateBuilder();
            // One bulk UPDATE rewrites every row whose state equals from. The number of changed
            // rows that update returns is discarded.
            PreparedUpdate<SongDownload> update = (PreparedUpdate<SongDownload>) updateBuilder.updateColumnValue("state", to).where().eq("state", from)
                    .prepare();
            update(update);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
