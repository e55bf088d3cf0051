MODDIR=${0%/*}
[ -f $MODDIR/init ] && sh $MODDIR/init
