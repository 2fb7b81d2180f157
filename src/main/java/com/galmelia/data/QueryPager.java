/*
 * Splits a result set into fixed-size, 1-based pages, taken from an in-memory list when one is set
 * and otherwise from an ORMLite query run through qBuilder and dao with offset and limit. The
 * fields count and pagesCount cache totals; -1 means they are not yet known, and only setList
 * clears them. Each navigation method first computes the page count, then moves currentPage,
 * wrapping at either end, and fetches through page(). The constructor is protected, so a subclass
 * supplies the builder and DAO.
 */
package com.galmelia.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class QueryPager<T1, T2> {
    
    /**
     * Total rows; -1 until count() fills it, after which it stays cached.
     */
    protected long count = -1;
    private int pageSize = 100;
    protected int pagesCount = -1;
    /**
     * 1-based page number; 0 means no page has been chosen yet.
     */
    private int currentPage = 0;
    
    protected QueryBuilder<T1, T2> qBuilder;
    protected RuntimeExceptionDao<T1, T2> dao;
    protected List<T1> list;
    
    protected QueryPager(int pageSize) {
        this.pageSize = pageSize;
    }
    
    //
    // List access methods
    //
    
    public List<T1> getList() {
        return list;
    }

    /**
     * Clearing the cached totals makes the next count come from this list, which takes precedence
     * over the query.
     */
    public void setList(List<T1> list) {
        this.list = list;
        reset();
    }

    //
    // Internal methods
    //
    
    private void reset() {
        count = -1;
        pagesCount = -1;
    }
    
    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    
    //
    // Access a specific page
    //
    
    public List<T1> page(int page) {
        // Stays null when the page is out of range or the query fails.
        List<T1> res = null;
        
        if (list != null) {
            int pageCount = pagesCount();
        
            if ((page < 1) || (page > pageCount)) {
                // Do nothing 
            } else {
                this.currentPage = page; 
                // With pageSize 100 and page 3, from is 200; a list of 250 gives subList(200,
                // 250), a view backed by list.
                int from = (page-1)*pageSize;
                res = list.subList(from, Math.min(list.size(),from + pageSize));
            }
        } else {
            int pageCount = pagesCount();
            
            if ((page < 1) || (page > pageCount)) {
                // Do nothing 
            } else {
                this.currentPage = page;
                long from = (page-1)*pageSize;
                try {
                    // Offset and limit are set on the shared builder and stay on it after this
                    // call.
                    qBuilder.offset(from);
                    qBuilder.limit((long)pageSize);
                    
                    res = dao.query(qBuilder.prepare());
                } catch (SQLException e) {
                    // Do nothing on error
                }
            }
        }
        return res;
    }

    
    //
    // Easy paging access methods
    //
    
    public List<T1> currentPage() {
        int pageCount = pagesCount();
        int page = currentPage;

        // The initial page 0, or a page beyond a shrunk total, falls back to page 1.
        if ((page < 1) || (page > pageCount)) {
            // Fall back to the first page
            page = 1;
            this.currentPage = page;
        }
        return page(page);
    }
    
    public List<T1> firstPage() {
        int pageCount = pagesCount();
        // With no rows the page becomes 0, so page() returns null.
        this.currentPage = (pageCount >= 1 ? 1 : 0);
        return page(currentPage);
    }
    
    public List<T1> prevPage() {
        int pageCount = pagesCount();
        this.currentPage -= 1;
        if (this.currentPage < 1) {
            // Wraps backwards: with 5 pages, moving back from page 1 gives 0 and then 5.
            this.currentPage = pageCount;
        }
        return page(currentPage);
    }
    
    public List<T1> nextPage() {
        int pageCount = pagesCount();
        this.currentPage += 1;
        if (this.currentPage > pageCount) {
            // Wraps forwards: with 5 pages, moving on from page 5 gives 6 and then 1; with no
            // pages, page 1 is still out of range and yields null.
            this.currentPage = 1;
        }
        return page(currentPage);
    }
    
    public List<T1> lastPage() {
        int pageCount = pagesCount();
        this.currentPage = (pageCount >= 1 ? pageCount : 0);
        return page(currentPage);
    }
        
    //
    // Page and index (for display) main information
    //
    
    public int pagesCount() {
        if (pagesCount < 0) {
            pagesCount = 0;
            // Ceiling division: 250 rows at 100 per page gives 249/100+1 = 3, and 0 rows gives
            // -1/100+1 = 0, since integer division truncates toward zero.
            pagesCount = (int)((count() - 1) / pageSize) + 1;
        }
        return pagesCount;
    }
    
    public long count() {
        if (count < 0) {
            // Setting 0 first means a failed count query leaves 0 cached rather than retrying on
            // each call.
            count = 0;

            if (list != null) {
                count = list.size();
            } else if ((dao != null) && (qBuilder != null)) {
                qBuilder.setCountOf(true);
                try {
                    count = dao.countOf(qBuilder.prepare());
                } catch (SQLException e) {
                    // Do nothing on error
                }
                // Count mode is switched off again so later page queries select rows instead of
                // counting them.
                qBuilder.setCountOf(false);
            }
        }
        return count;
    }
    
    public int currentPageIndex() {
        return currentPage;
    }

    public int currentPageFirstIndex() {
        // Display index of the page's first row: page 3 at 100 per page gives 201.
        return (currentPage-1)*pageSize + 1;
    }

    public long currentPageLastIndex() {
        // Capped by the total: 250 rows on page 3 gives min(250, 300) = 250.
        return Math.min(count(), currentPage*pageSize);
    }
}
