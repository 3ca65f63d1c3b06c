/*
 * Keeps one session manager per node name in a shared static map. Each manager holds the node's
 * sessions keyed by audit key, plus maps and queues of audit keys that mark sessions as failed,
 * waiting for resend, queued under a name, waiting for deletion or held in the OCS queue. Callers
 * get managers through GetSessionMgr, schedule resends with resendLogic and pull due sessions in
 * time order with getResend, while GC drops expired sessions across all managers. SaveGuts writes
 * every manager to two dump files: one JSON line per session, and one caret-separated line per
 * membership in a special map or queue. RestoreGuts reads them back in that same order, because a
 * membership is accepted only for a session that has already been restored.
 */
package com.hp.mdr.mgr.main;

import com.google.gson.Gson;
import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.mgr.net.MdrMsgExecutor;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MdrSessionMgr {
	
	/**
	 * Time of the last GC pass. Because it starts three minutes in the past against a five-minute
	 * interval, the first pass can run two minutes after class load: 300000 - 180000 = 120000 ms.
	 */
	private static long			_LastGCTs		= System.currentTimeMillis() - 180000 ; 
	/**
	 * Managers keyed by node name. Entries are added only through GetSessionMgr and removed only
	 * when DumpDebugFile is asked to clear.
	 */
	private static ConcurrentHashMap<String, MdrSessionMgr> _MgrMap = new ConcurrentHashMap<String, MdrSessionMgr>( );

	//
	// constuctor
	//
	private MdrSessionMgr( String nodeNm ) {
		// Only the node name is set here; every map and queue comes from its field initialiser.
		_nodeNm = nodeNm ;
		// the lists will be managed outside
	}

	/**
	 * Returns the node's manager, or null when there is none and create_if_not_exists is false.
	 */
	public static MdrSessionMgr GetSessionMgr( String nodeNm, boolean create_if_not_exists) {

		MdrSessionMgr mgr_ = _MgrMap.get( nodeNm ) ;
		// putIfAbsent makes two threads creating the same node at once share the manager that
		// was put first.
		if( mgr_ == null && create_if_not_exists){
			
			mgr_ = new MdrSessionMgr( nodeNm );
			MdrSessionMgr prv_ = _MgrMap.putIfAbsent( nodeNm, mgr_ );
			if( prv_ != null ){
				mgr_ = prv_ ;
			}else{
				RunLog.INF0( "MdrSessionMgr object [%s] created", nodeNm ) ;
			}
			
		}
		
		return mgr_ ; 
	}

	
	/**
	 * Returns the named queue of audit keys, or null when it is absent and creation is off.
	 * Re-reading the map after putIfAbsent means two callers racing on the same new name both get
	 * the queue that won.
	 */
	public Queue<String> getQueueByNm( String qnm, boolean create_if_not_exists ) {
		
		Queue<String> q = _namedQMap.get( qnm ) ;
		if( q != null ){
			return q ;
		}else{
			if( create_if_not_exists ){
				q = new ConcurrentLinkedQueue<String>( ) ;
				_namedQMap.putIfAbsent( qnm, q ) ;
				return _namedQMap.get( qnm ) ;
			}else{
				return null ;
			}
		}
	}
	
	//
	// data members
	//
	public 		String 									_nodeNm ;
	/**
	 * Sessions keyed by audit key. The other collections hold audit keys that are looked up here,
	 * and most readers skip keys that no longer resolve.
	 */
	public		ConcurrentHashMap<String, MdrSession> 	_sessionMap			= new ConcurrentHashMap<String, MdrSession>( ) 	;
	/**
	 * Audit keys of sessions that used up their automatic resends, stored as key to itself so the
	 * map works as a concurrent set.
	 */
	public 		ConcurrentHashMap<String, String> 		_failedSessionMap	= new ConcurrentHashMap<String, String>( ) 		;
	/**
	 * Audit keys waiting for resend, also stored as key to itself; getResend decides which are due
	 * from each session's own fields.
	 */
	public 		ConcurrentHashMap<String, String> 		_resendMap			= new ConcurrentHashMap<String, String>( ) 		;
	/**
	 * Audit keys queued for deletion and for OCS handling; SaveGuts and RestoreGuts carry them
	 * across restarts as D and O lines.
	 */
	public		Queue<String>							_deleteQ			= new ConcurrentLinkedQueue<String>( ) 			;
	public		Queue<String>							_ocsQ				= new ConcurrentLinkedQueue<String>( ) 			;
	/**
	 * Maps a queue name to its queue of audit keys; queues are created through getQueueByNm.
	 */
	public 		ConcurrentHashMap<String, Queue<String>> _namedQMap		= new ConcurrentHashMap<String, Queue<String>>();
	
	
	// low freq gc func
	public static void GC(){
		
		// Runs at most once every five minutes; calls inside that window return at once. A session
		// counts as expired only when _expTimeTs is positive and already past, so a zero value
		// never expires here.
		long now_ = System.currentTimeMillis( ) ;
		
		long diff_ = now_ - _LastGCTs ;

		if( diff_ < 5 * 60 * 1000L ){
			return ;
		}
		
		// The timestamp is updated before the sweep, so a pass that throws still starts a new
		// five-minute window.
		_LastGCTs = now_ ;
		
		MdrSessionMgr smgr_ ;
		int	total_ = 0;
		
		// The key list is reused for each node and cleared at the end of its turn, so one node's
		// expired keys are never removed from another node's maps.
		List<String> garbage_keys_ = new LinkedList<String>( );
		
		for( String host_: _MgrMap.keySet( ) ){
			
			smgr_ = _MgrMap.get( host_ ) ;
			for( String k: smgr_._sessionMap.keySet( ) ){
				
				MdrSession ms_ = smgr_._sessionMap.get( k ) ;
				if( ms_._expTimeTs > 0 && ms_._expTimeTs < now_ ){
					garbage_keys_.add( k ) ;
				}
				
			}
			
			for( String k: garbage_keys_ ){
				
				// Only sessions actually removed are counted. The key is also dropped from
				// _resendMap, but the failed map and the queues keep it, and SaveGuts skips it
				// once the session lookup fails.
				if( smgr_._sessionMap.remove( k ) != null ){
					
					total_ ++ ;
					RunLog.INF0( "expired MS [%s] removed", k ) ;
					
				}
				
				smgr_._resendMap.remove( k ) ;

			}

			garbage_keys_.clear( );
		}
		
		if( total_ > 0 ){
			RunLog.INF0( "total %d expired MS removed this time", total_ ) ;
		}
		
	}

	
	public static void SaveGuts( boolean snapshot_ts ){

		
		// Dump files live under <root>/data/mdrmgr. The directory is created if missing, and the
		// save is abandoned with a warning if it still is not a directory.
		String guts_dnm_ = String.format( "%s/data/mdrmgr", MdrmgrEnv._RootDirNm) ;
		File guts_dir_obj_ = new File( guts_dnm_ ) ;
		if( !guts_dir_obj_.isDirectory( ) ){
			
			RunLog.INF0( "try create dir [%s]", guts_dnm_ ) ;
			guts_dir_obj_.mkdirs( ) ;
			
			if( !guts_dir_obj_.isDirectory( ) ){
				RunLog.WRN0( "create dir [%s] failed, can not SaveGuts", guts_dnm_ ) ;
				return ;
			}else{
				RunLog.INF0( "dir [%s] created", guts_dnm_ ) ;
			}
			
		}
		
		String guts_fnm_ ;
		long now_ = System.currentTimeMillis( ) ;
		
		// With snapshot_ts the file names carry the current time, so repeated snapshots do not
		// overwrite each other. RestoreGuts reads only the untimestamped names.
		if( snapshot_ts ){
			guts_fnm_ = String.format( "%s/guts_all.%s.dump", guts_dnm_, PubMethod.Long2Str( now_, PubMethod.TimeStrFmt.Fmt17)  ); 
		}else{
			guts_fnm_ = String.format( "%s/guts_all.dump", guts_dnm_  ); 
		}
		
		File guts_file_ = new File( guts_fnm_ ) ;
		
		PrintStream ps_ = null ;
		
		int i = 0 ;
		
		//
		// first, save _sessionMap
		//
		try{
			// FileOutputStream truncates an existing file, so each save replaces the earlier dump
			// of the same name.
			ps_ = new PrintStream( new FileOutputStream( guts_file_ ) ) ;
			
			// key in _MgrMap should be node names ( such as HSS1/HSS2/HSS3 ... )
			for( String k: _MgrMap.keySet( ) ){
				
				MdrSessionMgr mgr_ = _MgrMap.get( k ) ;
				for( String s: mgr_._sessionMap.keySet( ) ){
					
					MdrSession ms_ = mgr_._sessionMap.get( s ) ;
					if( ms_ == null ){
						continue ;
					}
					
					i++ ;
					
					// One JSON line per session, as produced by toGsonStr; RestoreGuts parses each
					// line back into an MdrSession with Gson.
					ps_.println( ms_.toGsonStr( ) ) ;
				}
				
			}
			
			RunLog.DBG0( "total %d MS saved to %s", i, guts_fnm_ );
			PubMethod.Close( ps_ ) ;
			// Set to null after closing so that, if opening the second file fails, the finally
			// block does not close the first stream again.
			ps_ = null ;
			//
			// then, save some special sessions in:  _failedSessionMap/_resendMap/_namedQMap/_deleteQ/_ocsQ
			i = 0 ;
			if( snapshot_ts ){
				guts_fnm_ = String.format( "%s/guts_special.%s.dump", guts_dnm_, PubMethod.Long2Str( now_, PubMethod.TimeStrFmt.Fmt17)  ); 
			}else{
				guts_fnm_ = String.format( "%s/guts_special.dump", guts_dnm_  ); 
			}
			guts_file_ = new File( guts_fnm_ ) ;
			ps_ = new PrintStream( new FileOutputStream( guts_file_ ) ) ;
			MdrSession ms_ = null ;
			
			for( String k: _MgrMap.keySet( ) ){

				MdrSessionMgr mgr_ = _MgrMap.get( k ) ;
				
				for( String s: mgr_._failedSessionMap.keySet( ) ){
					
					ms_ = mgr_._sessionMap.get( s ) ;
					if( ms_ == null ){
						continue ;
					}
					
					// Special lines are type^host^auditKey, with the queue name as a fourth field
					// on Q lines. Host and key come from the session itself, not from the map
					// keys, and keys whose session is gone are not written.
					ps_.printf( "F^%s^%s%n", ms_._hostName, ms_._auditKey ) ;
					i++ ;
					
				}
				
				for( String s: mgr_._resendMap.keySet( ) ){
					
					ms_ = mgr_._sessionMap.get( s ) ;
					if( ms_ == null ){
						continue ;
					}
					
					ps_.printf( "R^%s^%s%n", ms_._hostName, ms_._auditKey ) ;
					i++ ;
					
				}
				
				// Map<String, Queue<String>> _namedQMap
				for( String q: mgr_._namedQMap.keySet( ) ){
					
					Queue<String> queue_ = mgr_._namedQMap.get( q ) ;
					for( Iterator<String> itr_ = queue_.iterator() ; itr_.hasNext() ; ) {
						
						String key_ = itr_.next( ) ;
						ms_ = mgr_._sessionMap.get( key_ ) ;
						if( ms_ == null ){
							continue ;
						}
						
						ps_.printf( "Q^%s^%s^%s%n", ms_._hostName, ms_._auditKey, q ) ;
						i++ ;
						
					}
					
				}
				
				// Queue<String> _deleteQ
				for (Iterator<String> cur_= mgr_._deleteQ.iterator(); cur_.hasNext();) {
                    String key_ = cur_.next( ) ;
					ms_ = mgr_._sessionMap.get( key_ ) ;
					if( ms_ == null ){
						continue ;
					}
					
					ps_.printf( "D^%s^%s%n", ms_._hostName, ms_._auditKey ) ;
					i++ ;
                }
				
				// Queue<String> _ocsQ
				for (Iterator<String> ptr_= mgr_._ocsQ.iterator(); ptr_.hasNext();) {
                   String key_ = ptr_.next( ) ;
					ms_ = mgr_._sessionMap.get( key_ ) ;
					if( ms_ == null ){
						continue ;
					}
					
					ps_.printf( "O^%s^%s%n", ms_._hostName, ms_._auditKey ) ;
					i++ ;
                }
				
				
			}
			
			RunLog.DBG0( "total %d special MS saved to %s", i, guts_fnm_ );
			
		}catch( Exception ex ){
			// Any failure is logged and swallowed, and the stream open at that moment is closed in
			// finally, so a partly written dump can remain.
			RunLog.WRN(null, ex, 0, "encounter exception");
		}finally{
			PubMethod.Close( ps_ ) ;
		}
		
		return ;
		
	}

	//
	// restore from 'guts' files
	//
	public static void RestoreGuts( boolean del_after_restore ){

		// first, try restore _sessionMap
		String guts_dnm_ = String.format( "%s/data/mdrmgr", MdrmgrEnv._RootDirNm) ;
		// Nothing is restored unless this directory and a non-empty guts_all.dump both exist. When
		// guts_all.dump is missing the special file is not read either, since its lines can only
		// refer to sessions restored from guts_all.
		File guts_dir_obj_ = new File( guts_dnm_ ) ;

		if( !guts_dir_obj_.isDirectory( ) ){
			RunLog.INF0( "dir [%s] not exists, skip restore", guts_dnm_ ) ;
			return ;
		}
		
		String guts_fnm_ = String.format( "%s/guts_all.dump", guts_dnm_  ); 
		File guts_file_ = new File( guts_fnm_ ) ;

		if( !guts_file_.isFile( ) || guts_file_.length( ) == 0L ){
			RunLog.INF0( "file [%s] not exists or empty, skip restore", guts_fnm_ ) ;
			return ;
		}

		
		//
		// first, handle [guts_all.dump]
		//
		int i = 0 ;
		int  ok_cnt_ = 0 ;
		MdrSessionMgr smgr_ = null ;
		
		MdrSession ms_ = null ;
		String raw_line_ ;
		
		Gson gson_ = new Gson( ) ;
		
		BufferedReader br_ = null ;

		try{
			
			br_ = new BufferedReader( new FileReader( guts_file_ ) ) ;
			RunLog.INF0( "[%s] opened for restore", guts_fnm_ ) ;
			
			while( ( raw_line_ = br_.readLine( ) ) != null ) { 
				
				i++ ;
				
				try{
					
					// Any exception while parsing or storing a line is logged and that line is
					// skipped without stopping the loop. The session's host creates its manager on
					// demand, and a repeated audit key replaces the earlier session.
					ms_ = gson_.fromJson( raw_line_, MdrSession.class ) ;
					
					smgr_ = MdrSessionMgr.GetSessionMgr( ms_._hostName, true ) ;
					smgr_._sessionMap.put( ms_._auditKey, ms_ ) ;
					
					ok_cnt_ ++ ;
					
				}catch( Exception ex ){
					RunLog.WRN(null, ex, 0, "restore [%s] line %d exception, skip it", guts_fnm_, i );
				}
				
				
			}
			
		}catch( IOException ex ){
			RunLog.WRN(null, ex, 0, "restore [%s] exception", guts_fnm_);
		}finally{
			PubMethod.Close( br_ ) ;
		}

		RunLog.INF0( "%d of %d MS restored from [%s]", ok_cnt_, i, guts_fnm_ ) ;
		
		// The file is deleted after reading, whether or not every line was restored.
		if( del_after_restore ){
			guts_file_.delete( ) ;
		}

		//
		// second, handle 'guts_special.dump'
		//
		guts_fnm_ = String.format( "%s/guts_special.dump", guts_dnm_  ); 
		guts_file_ = new File( guts_fnm_ ) ;

		// The special file is optional; without it, the sessions from guts_all stay restored with
		// no memberships.
		if( !guts_file_.isFile( ) || guts_file_.length( ) == 0L ){
			RunLog.INF0( "file [%s] not exists or empty, skip restore", guts_fnm_ ) ;
			return ;
		}
		
		// reset
		i = 0 ;
		ok_cnt_ = 0 ;
		
		try{
			
			br_ = new BufferedReader( new FileReader( guts_file_ ) ) ;
			RunLog.INF0( "[%s] opened for restore", guts_fnm_ ) ;
			
			while( ( raw_line_ = br_.readLine( ) ) != null ) { 
				
				i++ ;

				// Example: "Q^HSS^K1^Q1" splits into four fields. F, R, D and O lines need only
				// three, and qnm_ stays empty when there is no fourth field.
				String[] fields_ = raw_line_.split( "\\^" ) ;
				if( fields_.length < 3 ){
					RunLog.WRN0( "[%s] line %d [%s] insufficent fields, skip", guts_fnm_, i, raw_line_ ) ;
					continue ;
				}
				
				String type_ = fields_[0] ;
				String host_ = fields_[1] ;
				String key_  = fields_[2] ;
				String qnm_  = "" ;
				if( fields_.length > 3 ){
					qnm_  = fields_[3] ;
				}
				
				try{
				
					if( type_.equals( "F" ) ){
						// Each type attaches only to an existing manager and session, since
						// creation is off here. A membership line whose session was not in
						// guts_all is skipped with a warning.
						smgr_ = MdrSessionMgr.GetSessionMgr( host_, false ) ;
						if( smgr_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] host_ [%s] not exists, skip", guts_fnm_, i, raw_line_, host_ ) ;
							continue ;
						} 
						ms_ = smgr_._sessionMap.get( key_ ) ;
						
						if( ms_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] key_ [%s] not exists, skip", guts_fnm_, i, raw_line_, key_ ) ;
							continue ;
						}
						
						smgr_._failedSessionMap.put( ms_._auditKey, ms_._auditKey ) ;
						ok_cnt_ ++ ;
						
					}else if( type_.equals( "R" ) ){

						smgr_ = MdrSessionMgr.GetSessionMgr( host_, false ) ;
						if( smgr_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] host_ [%s] not exists, skip", guts_fnm_, i, raw_line_, host_ ) ;
							continue ;
						} 
						ms_ = smgr_._sessionMap.get( key_ ) ;
						
						if( ms_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] key_ [%s] not exists, skip", guts_fnm_, i, raw_line_, key_ ) ;
							continue ;
						}
						
						smgr_._resendMap.put( ms_._auditKey, ms_._auditKey ) ;
						ok_cnt_ ++ ;
						
					}else if( type_.equals( "D" ) ){

						smgr_ = MdrSessionMgr.GetSessionMgr( host_, false ) ;
						if( smgr_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] host_ [%s] not exists, skip", guts_fnm_, i, raw_line_, host_ ) ;
							continue ;
						} 
						ms_ = smgr_._sessionMap.get( key_ ) ;
						
						if( ms_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] key_ [%s] not exists, skip", guts_fnm_, i, raw_line_, key_ ) ;
							continue ;
						}
						
						// The delete and OCS queues receive the key from the line, while the maps
						// and named queues receive the session's own audit key; the two match when
						// the session was stored under its audit key.
						smgr_._deleteQ.add( key_ ) ;
						ok_cnt_ ++ ;
						
					}else if( type_.equals( "O" ) ){
						
						smgr_ = MdrSessionMgr.GetSessionMgr( host_, false ) ;
						if( smgr_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] host_ [%s] not exists, skip", guts_fnm_, i, raw_line_, host_ ) ;
							continue ;
						} 
						ms_ = smgr_._sessionMap.get( key_ ) ;
						
						if( ms_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] key_ [%s] not exists, skip", guts_fnm_, i, raw_line_, key_ ) ;
							continue ;
						}
						
						smgr_._ocsQ.add( key_ ) ;
						ok_cnt_ ++ ;
						
					}else if( type_.equals( "Q" ) ){

						smgr_ = MdrSessionMgr.GetSessionMgr( host_, false ) ;
						if( smgr_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] host_ [%s] not exists, skip", guts_fnm_, i, raw_line_, host_ ) ;
							continue ;
						} 
						ms_ = smgr_._sessionMap.get( key_ ) ;

						if( ms_ == null ){
							RunLog.WRN0( "[%s] line %d [%s] key_ [%s] not exists, skip", guts_fnm_, i, raw_line_, key_ ) ;
							continue ;
						}
						
						// The named queue is created when the first key is restored into it.
						Queue<String> queue_ = smgr_.getQueueByNm( qnm_, true ) ;
						queue_.add( ms_._auditKey ) ;
						ok_cnt_ ++ ;
						
					}else{
						RunLog.WRN0( "[%s] line %d [%s] ukn type, skip", guts_fnm_, i, raw_line_ ) ;
					}

					
				}catch( Exception ex ){
					RunLog.WRN(null, ex, 0, "restore [%s] line %d [%s] exception, skip", guts_fnm_, i, raw_line_ );
				}

				
			}
			
		}catch( Exception ex ){
			RunLog.WRN(null, ex, 0, "restore [%s] exception", guts_fnm_);
		}finally{
			PubMethod.Close( br_ ) ;
		}

		RunLog.INF0( "%d of %d special MS restored from [%s]", ok_cnt_, i, guts_fnm_ ) ;
		
		if( del_after_restore ){
			guts_file_.delete( ) ;
		}

		return ;
		
	}
	
	//
	// dump _MgrMap 
	//
	public static void DumpDebugFile( boolean snapshot_ts, boolean clear ){
		
		String debug_fnm_ ;
		
		if( snapshot_ts ){
			// The report goes to <root>/var/log. Its name carries a timestamp when snapshot_ts is
			// set; otherwise the same file is overwritten each time.
			debug_fnm_ = String.format( "%s/var/log/mdrmgr_%s.debug", MdrmgrEnv._RootDirNm, PubMethod.Long2Str( System.currentTimeMillis( ), PubMethod.TimeStrFmt.Fmt17) ) ; 
		}else{
			debug_fnm_ = String.format( "%s/var/log/mdrmgr.debug", MdrmgrEnv._RootDirNm ) ; 
		}
		
		File debug_file_ = new File( debug_fnm_ ) ;
		PrintStream ps_ = null ;
		
		int i = 0 ;
		
		try{
			ps_ = new PrintStream( new FileOutputStream( debug_file_ ) ) ;
			
			ps_.printf( "%s%n", PubMethod.Long2Str( System.currentTimeMillis( ), PubMethod.TimeStrFmt.Fmt23 ) ) ;
			ps_.printf( "%d elems in _MgrMap%n", _MgrMap.size( ) ) ;
			
			// key in _MgrMap should be node names ( such as HSS1/HSS2/HSS3 ... )
			for( String k: _MgrMap.keySet( ) ){
				
				
				MdrSessionMgr mgr_ = _MgrMap.get( k ) ;

				// For each node, every section starts with a # line giving its size, followed by
				// numbered entries. F and R list raw keys, while the queue sections list only keys
				// that still resolve to a session.
				ps_.printf( "#S %d sessions under node [%s]%n", mgr_._sessionMap.size(), k ) ;
				for( String s: mgr_._sessionMap.keySet( ) ){
					
					ps_.printf( "S No.%4d %s%n", ++i, mgr_._sessionMap.get( s ).toGsonStr( )  ) ;
					
				}
				
				ps_.printf( "#F %d failed sessions under node [%s]%n", mgr_._failedSessionMap.size(), k ) ;
				i =0 ;
				for( String s: mgr_._failedSessionMap.keySet( ) ){
					ps_.printf( "F No.%4d %s%n", ++i, s  ) ;
				}

				ps_.printf( "#R %d resend sessions under node [%s]%n", mgr_._resendMap.size(), k ) ;
				i =0 ;
				for( String s: mgr_._resendMap.keySet( ) ){
					ps_.printf( "R No.%4d %s%n", ++i, s  ) ;
				}

				// Map<String, Queue<String>>
				ps_.printf( "#Q %d named queues, headers are:%n", mgr_._namedQMap.size( ) ) ;
				i = 0 ;
				for( String s: mgr_._namedQMap.keySet( ) ){
					
					Queue<String> q = mgr_._namedQMap.get( s ) ;
					String key_ = q.peek( ) ;
					if( key_ == null ){
						continue ;
					}
					MdrSession ms_ = mgr_._sessionMap.get( key_ ) ;
					if( ms_ != null ){
						ps_.printf( "Q No.%4d %s!%s%n", ++i, s, ms_._auditKey ) ;
					}
					
				}
				
				ps_.printf( "#q %d named queues, contents are:%n", mgr_._namedQMap.size( ) ) ;
				i = 0 ;
				for( String s: mgr_._namedQMap.keySet( ) ){
					
					Queue<String> q = mgr_._namedQMap.get( s ) ;
					int j = 0 ;
					
					for( Iterator<String> itr_ = q.iterator() ; itr_.hasNext() ; ) {
						
						MdrSession ms_ = mgr_._sessionMap.get( itr_.next( ) ) ;
						if( ms_ == null ){
							continue ;
						}
						ps_.printf( "q No.%4d No.%4d!%s!%s%n", ++i, ++j, s, ms_._auditKey ) ;
						
					}
					
				}
				
				// Queue<String> _deleteQ
				ps_.printf( "#D %d elems in _deleteQ%n", mgr_._deleteQ.size( ) ) ;
				i = 0 ;
				for (Iterator<String> itr_= mgr_._deleteQ.iterator(); itr_.hasNext();) {
                    String key_ = itr_.next( ) ;
					MdrSession ms_ = mgr_._sessionMap.get( key_ ) ;
					if( ms_ == null ){
						continue ;
					}
					ps_.printf( "d No.%4d %s%n", ++i, key_ ) ;
                }
				
				// Queue<String> _ocsQ
				ps_.printf( "#O %d elems in _ocsQ%n", mgr_._ocsQ.size( ) ) ;
				i = 0 ;
				for (Iterator<String> ptr_= mgr_._ocsQ.iterator(); ptr_.hasNext();) {
                   String key_ = ptr_.next( ) ;
					MdrSession ms_ = mgr_._sessionMap.get( key_ ) ;
					if( ms_ == null ){
						continue ;
					}
					ps_.printf( "o No.%4d %s%n", ++i, key_ ) ;
                }
				
			}
			
			// After all nodes, the outgoing messages held in MdrmgrGlobal._ToPeerMdrmgrDeque and
			// both configuration objects are appended.
			ps_.printf( "%n#P %d msgs in _ToPeerMdrmgrDqueue%n", MdrmgrGlobal._ToPeerMdrmgrDeque.size( ) ) ;
			i = 0 ;
			for( Iterator<MdrMsg> cur_= MdrmgrGlobal._ToPeerMdrmgrDeque.iterator() ; cur_.hasNext(); ) {
				ps_.printf( "#p No.%4d %s%n", ++i, cur_.next( ).toString( ) ) ;
            }
			
			
			ps_.printf( "%nMdrmgrSysCfg:%n%s%n", MdrmgrSysCfg.asString( ) ) ;
			ps_.printf( "%nMdrmgrSrvCfg:%n%s%n", MdrmgrSrvCfg.asString( ) ) ;
			
		}catch( Exception ex ){
			RunLog.WRN(null, ex, 0, "encounter exception");
		}finally{
			PubMethod.Close( ps_ ) ;
		}

		// Clearing happens after the report is closed and removes every manager. A later
		// GetSessionMgr call with creation on builds a new, empty one.
		if( clear ){
			
			RunLog.WRN0( "cache will be cleared" ) ;
			for( String k: _MgrMap.keySet( ) ){
				_MgrMap.remove( k ) ;
			}
		}
						
		return ;
		
	}
	
	
	// 
	// MdrSession::resend logic
	//
	public List<MdrSession> getResend( int batch_size ) {
		
		//
		// some simple filter
		//
		if( _resendMap.isEmpty( ) ){
			// Returns null rather than an empty list when nothing is waiting, when batch_size is
			// not positive, or when no session is due.
			return null ;
		}
		
		if( batch_size <= 0 ){
			return null ;
		}
		
		long now_ = System.currentTimeMillis() ;
		
		//
		// ok, filter out all the MS which can be resend_list_ ( include the limit on batch_size )
		//
		ArrayList<MdrSession> resend_list_ = new ArrayList<MdrSession>() ;
		
		MdrSession ms_ ;
		LinkedList<String> garbage_list_ = new LinkedList<String>( ) ;
		
		// filter
		for( String k : _resendMap.keySet() ){

			ms_ = _sessionMap.get( k ) ;
			//
			// MS not exists
			//
			if( ms_ == null ){
				garbage_list_.add( k ) ;
				continue ;
			}
			
			// A session is due once _resendTimeTs has passed and it has a peer session id.
			// Sessions not yet due stay in _resendMap untouched, and due ones are not removed from
			// it here either.
			if( ms_._resendTimeTs < now_ && !ms_._peerSessionId.isEmpty( ) ){
					
				// Re-reading the map detects a session removed since the read above; those keys
				// are removed from _resendMap, like keys with no session at the first read.
				if( _sessionMap.get( k ) == null ){
					RunLog.INF0( "MS [%s] exists in _resendMap but not exists in _sessionMap anymore, will be removed", k) ;
					garbage_list_.add( k ) ;
				}else{
					resend_list_.add( ms_ ) ;
				}
				
			}
			
		}
		
		// remove the garbages
		for( String k: garbage_list_ ){
			// Keys whose session has vanished are removed after the loop, not during it.
			_resendMap.remove( k ) ;
		}
		
		if( resend_list_.isEmpty( )){
			return null ;
		}
		
		// sort according to the val of resendTimeTs
		Collections.sort( resend_list_, new Comparator<MdrSession>() {

			@Override
			public int compare( MdrSession a, MdrSession b) {
				
				return Long.compare( a._resendTimeTs, b._resendTimeTs );
			}
			
		} ) ;
		
		if( resend_list_.size( ) > batch_size ){
			
			RunLog.DBG0( "%d of %d MS got for resend, _name=[%s]", batch_size, resend_list_.size( ), _nodeNm ) ;
			// Example: with seven due sessions and batch_size 3, the three earliest come back as a
			// subList view of the sorted list, and the other four stay in _resendMap for a later
			// call.
			return resend_list_.subList( 0, batch_size ) ; 
		}else{
			
			RunLog.DBG0( "%d MS got for resend, _name=[%s]", resend_list_.size( ), _nodeNm ) ;
			return resend_list_ ;
		}
		
	}

	// for the resent msgs in _resendMap
	public void resendLogic( MdrSession ms, MdrMsgExecutor executor ){

		//
		// check if resend ...
		//
		if( ms._queueFlag == MdrSession._QueueFlagNeed && !ms._queueName.isEmpty( ) && ms._dealStatus == MdrSession._DealStatusNone ){

			// queued msg with _dealStatus 0, no resend needed
			RunLog.INF0( "Hey! [%s]._dealStatus=%d, no need resend, %s", ms._auditKey, ms._dealStatus, executor.tag( ) ) ;
			// A queued session with a queue name whose deal status is still none is left as it is:
			// it is neither rescheduled nor marked failed.
			return ;
				
		}else if( ms._rFlag == MdrSession._RFlagCCA || ms._rFlag == MdrSession._RFlagOCS ){
			
			// resend times
			if( ms._maxResendTimes == 0 || ms._autoResendTimes >= ms._maxResendTimes ){
				
				// For CCA or OCS sessions, a maximum of zero, or a count that has reached the
				// maximum, marks the session failed and records it in _failedSessionMap for manual
				// resend. It is not removed from _resendMap here.
				RunLog.WRN0( "[%s] _maxResendTimes=%d, _autoResendTimes=%d, fail and wait for manual resend, %s", ms._auditKey, ms._maxResendTimes, ms._autoResendTimes, executor.tag( ) ) ;
				
				ms._failTimeTs = System.currentTimeMillis( ) ;
				ms._failTimeStr = PubMethod.Long2Str( ms._failTimeTs, PubMethod.TimeStrFmt.Fmt18 ) ;
				ms._sessionStatus = MdrSession._SessionStatusFailed ;
				
				_failedSessionMap.put( ms._auditKey, ms._auditKey ) ;
				
			}else{
				
				// Otherwise the next try is set _resendInterval seconds ahead and the count goes
				// up. Example: interval 30 with 1 of 3 tries done gives now + 30000 ms and a count
				// of 2, and getResend returns the session once that time passes.
				ms._resendTimeTs = System.currentTimeMillis( ) + ms._resendInterval * 1000L ;
				ms._resendTimeStr = PubMethod.Long2Str( ms._resendTimeTs, PubMethod.TimeStrFmt.Fmt18 ) ;
				ms._autoResendTimes ++ ;
					
				_resendMap.put( ms._auditKey, ms._auditKey ) ;
				RunLog.INF0( "[%s] enqueued for resend [%d/%d/%s], %s", ms._auditKey, ms._autoResendTimes, ms._resendTimeTs, ms._resendTimeStr, executor.tag( ) ) ;
				
			}
			
		}else{
			
			RunLog.INF0( "[%s]._rFlag=%d, no need resend, just failed and wait expire, %s", ms._auditKey, ms._rFlag, executor.tag( ) ) ;
			// Any other _rFlag marks the session failed without adding it to _failedSessionMap, so
			// it stays only until it expires.
			ms._failTimeTs = System.currentTimeMillis( ) ;
			ms._failTimeStr = PubMethod.Long2Str( ms._failTimeTs, PubMethod.TimeStrFmt.Fmt18 ) ;
			ms._sessionStatus = MdrSession._SessionStatusFailed ;
		}
		
		
		
	}

	
	//
	// test code
	//
	public static void main( String[] args ){
		
		// Builds four sessions under node HSS: K1 in named queue Q1, K2 and K4 in the delete
		// queue, and K3 with a future resend time. It then saves timestamped dumps, writes a
		// timestamped report that clears every manager, restores from the untimestamped dump names
		// and writes a second report.
		MdrmgrSysCfg.RefreshCfg( false ) ;
		MdrmgrSrvCfg.RefreshCfg( false ) ;
		
		MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr( "HSS", true ) ;
		PubMethod.Sleep( 1000 ) ;
		
		long now_ = System.currentTimeMillis( ) ;

		MdrSession ms_ = new MdrSession( ) ;			// for resend
		ms_._hostName = "HSS" ;
		ms_._auditKey = "K1" ;
		ms_._peerSessionId = "S1" ;
		ms_._resendTimeTs = now_ ;
		ms_._queueFlag = MdrSession._QueueFlagNeed ; 
		ms_._queueName = "Q1" ;
		
		smgr_._sessionMap.put( ms_._auditKey, ms_ ) ;
		smgr_.getQueueByNm( ms_._queueName, true).add( ms_._auditKey ) ;
		
		ms_ = new MdrSession( ) ;			// to be deleted
		ms_._hostName = "HSS" ;
		ms_._auditKey = "K2" ;
		ms_._peerSessionId = "S2" ;
		ms_._resendTimeTs = now_ - 30000 ;
		
		smgr_._sessionMap.put( ms_._auditKey, ms_ ) ;
		smgr_._deleteQ.add( ms_._auditKey ) ;

		ms_ = new MdrSession( ) ;			// for resend
		ms_._hostName = "HSS" ;
		ms_._auditKey = "K3" ;
		ms_._peerSessionId = "S3" ;
		ms_._resendTimeTs = now_ + 60000 ;		// notice that, resend time is in the future
		// K3 gets queue fields but is never added to Q1, so in the dumps it appears only among the
		// sessions.
		smgr_._sessionMap.put( ms_._auditKey, ms_ ) ;
		ms_._queueFlag = MdrSession._QueueFlagNeed ; 
		ms_._queueName = "Q1" ;

		ms_ = new MdrSession( ) ;			// to be deleted
		ms_._hostName = "HSS" ;
		ms_._auditKey = "K4" ;
		ms_._peerSessionId = "S4" ;
		ms_._resendTimeTs = now_ - 60000 ;
		
		smgr_._sessionMap.put( ms_._auditKey, ms_ ) ;
		smgr_._deleteQ.add( ms_._auditKey ) ;

		SaveGuts( true ) ;
		DumpDebugFile( true, true ) ;
		
		RestoreGuts( false ) ;
		DumpDebugFile( false, false ) ;
		
	}
	
}
