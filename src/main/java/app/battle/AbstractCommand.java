package app.battle;

public abstract class AbstractCommand
    implements Command
{

    /**
     * If this command can be cancelled.  
     * @return the default implementation is that the command cannot be cancelled.
     */
    @Override
    public boolean isCancellable()
    {
        return false;
    }


    /**
     * Runs execute only while playback is idle and no order is pending; otherwise nothing runs and
     * false is returned.
     */
    @Override
    public final boolean tryExecute(final Game game)
    {
        if (!game.playback.isBusy()
            && !game.playback.hasPendingOrder()
        )
        {
            this.execute(game);
            return true;
        }
        else
        {
            return false;
        }
    }

    public abstract void execute(final Game game);

}
