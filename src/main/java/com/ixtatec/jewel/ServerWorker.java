package com.ixtatec.jewel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.HighScoreClient;
import unnamed.NetworkHelper;
import unnamed.RecordTable;

/**
 * Runs one server request chosen by the action code given to the constructor. Input stays locked
 * from construction until run reaches its last line.
 */
final class ServerWorker extends Thread {
	
	public static boolean operatorEnabled = false;

	public static int operatorType = 0;

	public static StringBuffer userName = null;

	public static boolean isGuest = false;

	public static RecordTable scoreList;

	public static RecordTable recommendList;

	public static boolean dataLoaded = true;

	public static int cachedScore;

	private static StringBuffer cacheBuffer = new StringBuffer();

	private int requestType;

	private String playerName;

	private String playerPassword;

	private int ratingValue;

	public static final void initFromAppProperties( MIDlet midlet )
	{
		// Initialize operator login keyword
		String deployed = midlet.getAppProperty( "UNITYDEPLOYED" );
		String operator = midlet.getAppProperty( "OPERATORCOMMUNITY" );
		int deployedValue = 0;
		
		if ( deployed != null ) {
			try {
				deployedValue = Integer.parseInt( deployed );
			} catch ( NumberFormatException e ) {
				// Ignore invalid keyword.
			}
		}
		// Operator mode needs both a positive UNITYDEPLOYED value and a known OPERATORCOMMUNITY
		// code. For example "1" with "CNG" gives type 2, while "0", a non-number or an unknown
		// code leaves operatorEnabled false and operatorType 0.
		if ( deployedValue > 0 && operator != null ) {
			if ( operator.equals( "SPR" ) ) {
				operatorEnabled = true;

				operatorType = 1;
			} else if ( operator.equals( "CNG" ) ) {
				operatorEnabled = true;

				operatorType = 2;
			} else if ( operator.equals( "IPC" ) ) {
				operatorEnabled = true;

				operatorType = 3;
			}
		}
		
		// Load player's latest user name.
		userName = GameCanvas.readPlayerName();
		
		// An empty stored name counts as no name, so needsLogin reports true.
		if ( userName != null && userName.length() == 0 ) {
			userName = null;
		}
		
		scoreList = new RecordTable();
		
		recommendList = new RecordTable();
	}

	public static final boolean needsLogin()
	{
		return ( userName == null ? true : false );
	}

	public static void loginAsGuest()
	{
		userName = new StringBuffer();

		userName.append( "guest" );

		isGuest = true;
	}
	
	/**
	 * Only names set here are saved. Guest names from loginAsGuest are never written to storage.
	 */
	private static void setUserName( StringBuffer name )
	{
		userName = name;

		GameCanvas.savePlayerName(name);

		isGuest = false;
	}

	public ServerWorker( int action, String user, String password, int rating )
	{
		requestType = action;

		playerName = user;

		playerPassword = password;

		ratingValue = rating;

		// Cleared only at the end of run.
		GameScene.inputLocked = true;
	}

	public final void run()
	{
		GameCanvas.hasSavedState = false;

		// Reset before every request; the score and list actions may clear it again.
		dataLoaded = true;

		switch ( requestType ) {
		// Rate game
		case 11:
			int gameRate = ratingValue;

			// Initialize server communication values.
			HttpConnection connection = null;
			
			DataInputStream input_stream = null;
			
			DataOutputStream output_stream = null;
			
			// Starts at 0 because only a positive status counts as success, so an exception before
			// the read is a failure.
			int command_status = 0;
	
			try {
				// Open the connection
				connection = NetworkHelper.openConnection();
	
				output_stream = NetworkHelper.openRequest( 
						connection, 1 );
				
				output_stream.writeUTF( "M7RateGame" );
	
				// Rating value
				output_stream.writeInt( gameRate );
				
				input_stream = NetworkHelper.openResponse( connection );
				
				// Now process the response to the command.
				
				command_status = input_stream.readInt();
			} catch ( Exception e ) {
 				// In case of error, the status stays a failure.
			} finally {
				// Close the session.
				NetworkHelper.closeAll( 
						input_stream,
						output_stream,
						connection );
			
				// Verify result.
				if ( command_status > 0 ) {
					GameScene.state = 4;

					GameScene.loadSequence( 28 );

					// This reads textId after loadSequence has run, so it uses whatever that
					// call left there.
					GameCanvas.mainFont.setVariable( 5, GameCanvas.mainFont.getString( GameScene.textId ) );

					// Force repaint
					GameCanvas.repaintNeeded = true;

					// Clear canvas
					GameCanvas.clearPending = true;
				} else {
					// In case of any failure.
					GameScene.messageBuffer.setLength(0);

					GameScene.messageBuffer.append(
							GameCanvas.mainFont.getString(73) );

					MessageDialog.show(
			   				4,
			   				GameScene.transitionEffect,
			   				2 
					        );
				}
			}
			break;

		// Recommend game
		case 12:
			fetchRecommendations();
			break;

		// Login
		case 13:
			StringBuffer newPlayerName = new StringBuffer();

			// Positive means logged in and 0 means continue as guest. -40 moves to state 4 with
			// sequence 23, and any other negative value changes nothing but unlocks input.
			int loginResult = HighScoreClient.lookupUserProp( "nickname", newPlayerName );

			if ( loginResult > 0 ) {
				// Login succeeded. Show main menu.
				setUserName( newPlayerName );

				GameScene.instance.changeState( 4 );
				
				GameScene.loadSequence( 22 );
  
				// Force repaint
				GameCanvas.repaintNeeded = true;

				// Clear canvas
				GameCanvas.clearPending = true;
				break;
			}
			if ( loginResult == 0 ) {
				// No stored character: continue as guest.
				loginAsGuest();
				
				GameScene.messageBuffer.setLength(0);

				GameScene.messageBuffer.append( GameCanvas.mainFont.getString(65) );

		 		MessageDialog.show(
		 				1,
		 				-1,
		 				0
		 				);
				break;
			}
			if ( loginResult == -40 ) {
 				GameScene.instance.changeState( 4 );

	 			// Load resources corresponding to the new state.
				GameScene.loadSequence( 23 );
 
 				// Force repaint
 				GameCanvas.repaintNeeded = true;
 
 				// Clear canvas
 				GameCanvas.clearPending = true;
			}
			break;

		// Register user
		case 14:
			String user = playerName;
			String password = playerPassword;

			// Initialize server communication values.
			connection = null;
			
			input_stream = null;
			
			output_stream = null;
			
			// Starts at -1 because 0 counts as success here. -1 matches none of the known error
			// codes, so an exception ends on the guest path.
			command_status = -1;
	
			try {
				// Open the connection
				connection = NetworkHelper.openConnection();
	
				output_stream = NetworkHelper.openRequest( 
						connection, 1 );
				
				output_stream.writeUTF( "M7Register" );
				
				// Player ID
				output_stream.writeUTF(user);
				
				// Don't send password in IPCS, since it's not needed.
				if ( operatorType != 3 ) {
					// Player Password
					output_stream.writeUTF(password);
				}
				
				input_stream = NetworkHelper.openResponse( connection );
				
				// Now process the response to the command.
				command_status = input_stream.readInt();
			} catch ( Exception e ) {
 				// In case of error, the last status is evaluated below.
			} finally {
				// Close the session.
				NetworkHelper.closeAll( 
						input_stream,
						output_stream,
						connection );

				// Unlike the rating request, a status of 0 is also success.
				if ( command_status >= 0 ) {
					// On new account creation or login success:
					//     Set user name
					
					setUserName( new StringBuffer( user ) );

					// Determine the proper dialog message.
					int statusText = 0;
					
					// initFromAppProperties only assigns types 1 to 3. With no operator (type 0),
					// statusText stays 0 and string 0 is shown.
					switch ( operatorType ) {
					case 2:
						statusText = 100;
						break;

					case 3:
						statusText = 91;
						break;

					case 1:
					case 4:
						statusText = 72;
						break;

					default:
						break;
					}
					
					GameScene.messageBuffer.setLength(0);

					GameScene.messageBuffer.append( GameCanvas.mainFont.getString(statusText) );

					// Show the new name to the player.
			 		MessageDialog.show(
			 				1,
			 				-1,
			 				0 
			 				);
			 		 		
			 		GameCanvas.savePlayerName(GameScene.scratchBuffer);
				} else {
			 		// In case of failure, show the error matching the status.
					int msgCode = -1;

					// Only -1000 to -1003 keep the player on the form with a specific message.
					// Every other negative status falls back to guest.
					switch ( command_status ) {
					case -1003:
						msgCode = 71;
						break;

					case -1002:
						msgCode = 70;
						break;

					case -1001:
						msgCode = 69;
						break;

					case -1000:
						msgCode = 68;
						break;

					default:
						break;
					}

					if ( msgCode >= 0 ) {
						// Show error dialog and stay on login form.
				 		GameScene.messageBuffer.setLength(0);
				 		
				 		GameScene.messageBuffer.append( GameCanvas.mainFont.getString(msgCode) );
				 		
				 		MessageDialog.show(
				 				4,
				 				31,
				 				0
				 				);
					} else {
						// Unknown error: continue as guest.
						loginAsGuest();

						GameScene.messageBuffer.setLength(0);

						GameScene.messageBuffer.append( GameCanvas.mainFont.getString(65) );

				 		MessageDialog.show(
				 				1,
				 				-1,
				 				0
				 				);
					}
				}
			}
			break;

		// Any previously cached score is retried before the new one is sent. ratingValue carries
		// the score for this action.
		case 18:
			loadScoreCache();
			
			// cachedScore holds the result code from submitScore, not a score.
			cachedScore = 0;
			
			cacheScore( ratingValue );
 			break;

		// Earn points
		case 19:
			DataInputStream scores_stream = HighScoreClient.fetchScore( 0, 5, null );

			if ( scores_stream != null ) {
				scoreList.readFrom( scores_stream );

				// The score stream is closed before the recommendation request opens a new one.
				NetworkHelper.closeAll( 
						scores_stream, 
						null, 
						null );

				GameCanvas.repaintNeeded = true;

				// Get recommendation list
				DataInputStream recommend_stream = HighScoreClient.fetchScore( -1, 1, null );

				if ( recommend_stream != null ) {
					recommendList.readFrom( recommend_stream );

					// An empty score list still opens state 46, but with dataLoaded false and
					// message 82 drawn.
					if ( scoreList.entryCount <= 0 ) {
						dataLoaded = false;

						// If no scores, show temporary dialog
						GameScene.messageBuffer.setLength(0);

						GameScene.messageBuffer.append( 
								GameCanvas.mainFont.getString( 82 ) );

						GameCanvas.showText( 
								25, 
								76, 
								GameCanvas.screenWidth - 50,
								GameCanvas.screenHeight - 50,
								GameScene.messageBuffer, 
								false, 
								false,
								false
								);
					}
					
					// Transition from loading menu to earn points.
					MessageDialog.highScoreNames = GameScene.transitionEffect;

					GameScene.instance.changeState( 46 ); 

					// Clear canvas
					GameCanvas.fullRepaint = true;

					// Force repaint
					GameCanvas.repaintNeeded = true;

					// Show Back softkey
					InputCanvas.clearSlots();

					InputCanvas.setSlotItem( 3, 0 );

					NetworkHelper.closeAll( recommend_stream, null, null );

					// Force redraw.
					GameCanvas.repaintNeeded = true;
				} else {
					// Display generic error message.
					GameScene.messageBuffer.setLength(0);

					GameScene.messageBuffer.append( 
							GameCanvas.mainFont.getString( 92 ) 
							);

					// Show the error dialog.
					MessageDialog.show(
							-1,
							GameScene.transitionEffect,
							0 
							);

					// Set status.
					dataLoaded = false;
				}
			} else {
				// Display generic error message.
				GameScene.messageBuffer.setLength(0);

				GameScene.messageBuffer.append( 
						GameCanvas.mainFont.getString( 92 ) 
						);

				// Show the error dialog.
				MessageDialog.show(
						-1,
						GameScene.transitionEffect,
						0 
						);

				// Set status.
				dataLoaded = false;
			}
			
			break;
		}

		GameScene.inputLocked = false;
	}

	private static void fetchRecommendations()
	{
		// Initialize server communication values.
		HttpConnection connection = null;
		
		DataInputStream input_stream = null;
		
		DataOutputStream output_stream = null;
		
		int command_status = 0;

		try {
			// Open the connection
			connection = NetworkHelper.openConnection();

			output_stream = NetworkHelper.openRequest( 
					connection, 1 );

			output_stream.writeUTF( "M7RecommendGame" );

			input_stream = NetworkHelper.openResponse( connection );
			
			// Now process the response to the command.
			command_status = input_stream.readInt();
			
			// The count and titles are read only to consume the response. A negative count reads
			// nothing, and a read error resets the status to failure even after a positive status.
			if ( command_status > 0 ) {
				// The recommended titles are read but not kept.
				int numRecommendations = input_stream.readInt();
				for (int i2 = 0; i2 < numRecommendations; i2++) {
					input_stream.readUTF();
				}
			}
		} catch ( Exception e ) {
			// In case of error, report a failure.
			command_status = 0;
		} finally {
			// Close the session.
			NetworkHelper.closeAll( 
					input_stream,
					output_stream,
					connection );
		
			// Verify result.
			if ( command_status > 0 ) {
		 		GameScene.messageBuffer.setLength(0);

		 		GameScene.messageBuffer.append(
		 				GameCanvas.mainFont.getString(67) );

		 		MessageDialog.show(
		   				4,
		   				GameScene.transitionEffect,
		   				0 
				        );
			} else {
				// In case of any failure.
		 		GameScene.messageBuffer.setLength(0);

		 		GameScene.messageBuffer.append(
		 				GameCanvas.mainFont.getString(66) );

		 		MessageDialog.show(
		   				4,
		   				GameScene.transitionEffect,
		   				0 
				        );
			}
		}
	}
	
	/**
	 * The record holds a single int, and 0 means nothing is pending. After a successful resubmit
	 * the record is overwritten with 0 rather than removed. A failed resubmit leaves it unchanged.
	 */
	private static void loadScoreCache() 
	{
		ByteArrayInputStream score_input_stream = null;
		
		DataInputStream data_stream = null;

		try {
			score_input_stream = GameCanvas.readRecord("scorecache");
			// Check score result
			if ( score_input_stream != null ) {
				// Submit the cached score if available.
				data_stream = new DataInputStream(score_input_stream);
				int scoreToCache = data_stream.readInt();
				
				// A stored score of 0 is never sent, so a failed submission of 0 is
				// indistinguishable from an empty cache.
				if ( scoreToCache != 0 ) {
					int cacheResult = HighScoreClient.submitScore( 
							scoreToCache,
							null, 
							null, 
							cacheBuffer 
							);
					
					if ( cacheResult > 0 ) {
						// Clear the cached score
						ByteArrayOutputStream output_stream = null; 
						
						DataOutputStream scores_stream = null;
					
						try {
							output_stream = new ByteArrayOutputStream();
							
							scores_stream = new DataOutputStream(output_stream);
							
							scores_stream.writeInt(0);
							
							GameCanvas.writeRecord("scorecache", output_stream);
						} catch ( IOException e ) {
							// In case of error, just stop.
						} finally {
							// Make sure streams are closed:
							for ( int i1 = 0; i1 < 2; i1++ ) {
								// Each close has its own try, so a failure closing the first
								// stream still lets the second one close.
								try {
									switch ( i1 ) {
									case 0:
										if ( output_stream != null ) {
											output_stream.close();
											output_stream = null;
										}
										break;
	
									case 1:
										if ( scores_stream != null ) {
											scores_stream.close();
											scores_stream = null;
										}
										break;
									}
								} catch ( IOException e1 ) {
									// Ignore errors while closing.
								}
							}
						}
					}
				}
			} // No cached score found.
		} catch ( IOException e ) {
			// In case of any error, just ignore the cache.
		} finally {
			// Make sure streams are closed:
			for ( int i1 = 0; i1 < 2; i1++ ) {
				// Same two-step close as above for the input side.
				try {
					switch ( i1 ) {
					case 0:
						if ( score_input_stream != null ) {
							score_input_stream.close();
							score_input_stream = null;
						}
						break;

					case 1:
						if ( data_stream != null ) {
							data_stream.close();
							data_stream = null;
						}
						break;
					}
				} catch ( IOException e1 ) {
					// Ignore errors while closing.
				}
			}
		}
	}
	
	/**
	 * A negative result stores the score for the next retry, replacing whatever was cached, and
	 * shows message 84. A result of 0 only clears dataLoaded.
	 */
	private static void cacheScore(int scoreToCache)
	{
		// Cleared before the submit so that any text the call leaves in the buffer can be kept
		// below.
		GameScene.messageBuffer.setLength(0);

		cachedScore = HighScoreClient.submitScore( scoreToCache, null, null, GameScene.messageBuffer );
		
		if ( cachedScore < 0 ) {
			GameScene.messageBuffer.setLength(0);
			
			GameScene.messageBuffer.append( 
					GameCanvas.mainFont.getString( 84 ) 
					);
			
			dataLoaded = false;
			
			// Keep the score in the cache record for a later submission
			ByteArrayOutputStream output_stream = null;
			DataOutputStream scores_stream = null;

			try {
				output_stream = new ByteArrayOutputStream();
				
				scores_stream = new DataOutputStream(output_stream);
				
				scores_stream.writeInt(scoreToCache);
				
				GameCanvas.writeRecord("scorecache", output_stream);
			} catch ( IOException e ) {
				// In case of error, just stop.
			} finally {
				// Make sure streams are closed:
				for ( int i1 = 0; i1 < 2; i1++ ) {
					try {
						switch ( i1 ) {
						case 0:
							if ( output_stream != null ) {
								output_stream.close();
								output_stream = null;
							}
							break;
		
						case 1:
							if ( scores_stream != null ) {
								scores_stream.close();
								scores_stream = null;
							}
							break;
						}
					} catch ( IOException e1 ) {
						// Ignore errors while closing.
					}
				}
			}
		} else {
			if ( cachedScore == 0 ) {
				dataLoaded = false;
			}
			
			// Default text 85 is used only when the submit put nothing in the buffer.
			if ( GameScene.messageBuffer.length() == 0 ) {
				GameScene.messageBuffer.append(
						GameCanvas.mainFont.getString(85) );
			}
		}
	}
}
