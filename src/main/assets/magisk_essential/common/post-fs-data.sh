MODDIR=${0%/*}
[ -f $MODDIR/early_init ] && sh $MODDIR/early_init
