-- Sample content of the stand-in company server, for the start and the tests. Dates are relative to today.
insert into APP_SYSTEM values ('Your subscription is still under//nthe process of approval.//n//nPlease check back later...',
    'Thank you for registering with us.//nYou will shortly receive a notification from us.', N'धन्यवाद! कृपया अप्रूवल का इन्तेजार करें।',
    'Congrats!! You have been approved. You can start using the App.', 'Your subscription has expired.//nPlease contact :');
insert into compmast values ('C01', 'Prime Jewels', '', 'GORDER', '614370926', '12 Market Road, ', 'Zaveri Bazar, ', 'Mumbai 400002',
    '02222400001', 'Tel: 022 2240 0001', 'Mob: 98200 00001', 'sales@primejewels.example', 'www.primejewels.example',
    '127.0.0.1', 'gorder', 'gorder-ftp', 'orders/');
insert into compmast values ('C02', 'Prime Textiles', '', 'GORDER', '614370927', '4 Mill Lane, ', '', 'Surat 395003',
    '02612400002', 'Tel: 0261 240 0002', '', '', 'www.primetextiles.example', '127.0.0.1', 'gorder', 'gorder-ftp', 'orders/');
insert into compmast values ('C03', 'Prime Archive', 'NA', 'GORDER', '614370928', '', '', '', '', '', '', '', '', '', '', '', '');
insert into app_sal_part (compcode, imeino, username, mobno, active, regid, createdtime, email, par_name, par_code) values
    ('C01', '358240051111110', 'Ravi Mehta', '9820012345', 1, '', dateadd(day, -30, getdate()), 'ravi@mehta.example', 'Mehta Jewellers', 'P001'),
    ('C01', '358240052222220', 'Anil Shah', '9820023456', 0, '', dateadd(day, -2, getdate()), null, 'Shah Gold', 'P002'),
    ('C01', '358240053333330', 'Kiran Rao', '9820034567', 2, '', dateadd(day, -400, getdate()), null, 'Rao Ornaments', 'P003');
insert into app_notify values ('358240051111110', 'I', dateadd(day, -1, getdate()));
insert into app_prdlist values
    ('C01', 'I', 'Rings', 'Gold Rings', 'R001', 'Classic Ring', '1500', '4.25', '22 carat gold ring with a plain band'),
    ('C01', 'I', 'Rings', 'Silver Rings', 'R002', 'Silver Band', '300', '6.0', null),
    ('C01', 'I', 'Chains', 'Gold Chains', 'C001', 'Rope Chain', '5200', '12.5', '22 carat rope chain'),
    ('C01', 'D', 'Bridal', 'Sets', 'D001', 'Bridal Set', '45000', '55.125', 'Necklace, earrings and bangles'),
    ('C01', 'D', 'Bridal', 'Sets', 'D002', 'Kundan Set', '38000', '48.0', null),
    ('C01', 'D', 'Temple', 'Pendants', 'D003', 'Temple Pendant', '0.0', '0.0', null);
insert into app_prodmast values ('C01', 'R001', 'Classic Ring', 'R001.png'), ('C01', 'R002', 'Silver Band', null),
    ('C01', 'C001', 'Rope Chain', null), ('C01', 'D001', 'Bridal Set', 'D001.png'), ('C01', 'D002', 'Kundan Set', null),
    ('C01', 'D003', 'Temple Pendant', null);
insert into app_par_subcatg values ('358240051111110', 'Gold Rings', 1), ('358240051111110', 'Silver Rings', 1),
    ('358240051111110', 'Gold Chains', 0);
insert into app_order values
    ('C01', 'SO', '2026', 101, 'A', dateadd(day, -10, getdate()), 'P001', 1, 'R001', 'Classic Ring', 2, '1', 'Pcs', 'Blue Dart', '3', null, 'Deliver before the festival'),
    ('C01', 'SO', '2026', 101, 'A', dateadd(day, -10, getdate()), 'P001', 2, 'C001', 'Rope Chain', 1, '1', 'Pcs', 'Blue Dart', '3', null, 'Deliver before the festival'),
    ('C01', 'SO', '2026', 102, 'A', dateadd(day, -4, getdate()), 'P001', 1, 'D001', 'Bridal Set', 1, null, 'Set', null, null, null, null),
    ('C01', 'SO', '2026', 102, 'A', dateadd(day, -4, getdate()), 'P001', 2, 'D002', 'Kundan Set', 2, '2', 'Set', null, null, null, null);
insert into app_dispatch values
    ('C01', 'SD', '2026', 201, 'B', dateadd(day, -8, getdate()), 'P001', 1, 'R001', 'Classic Ring', 2, '1', 'Pcs', 'Blue Dart', 'LR4471', '2', 'Handle with care'),
    ('C01', 'SD', '2026', 201, 'B', dateadd(day, -8, getdate()), 'P001', 2, 'C001', 'Rope Chain', 1, '1', 'Pcs', 'Blue Dart', 'LR4471', '2', 'Handle with care'),
    ('C01', 'SD', '2026', 202, 'B', dateadd(day, -1, getdate()), 'P001', 1, 'D001', 'Bridal Set', 1, '1', 'Set', null, null, null, null),
    ('C01', 'SD', '2026', 202, 'B', dateadd(day, -1, getdate()), 'P001', 2, 'D002', 'Kundan Set', 1, '1', 'Set', null, null, null, null);
insert into app_booking (compcode, imeino, btype, billdate, prd_code, prd_name, par_name, quantity, rate) values
    ('C01', '358240051111110', 'B', dateadd(day, -3, getdate()), 'C001', 'Rope Chain', 'Kapoor and Sons', 1, 5200),
    ('C01', '358240051111110', 'B', dateadd(day, -2, getdate()), '', 'Custom Bangle', 'Kapoor and Sons', 4, null),
    ('C01', '358240051111110', 'B', getdate(), 'R001', 'Classic Ring', 'Desai Jewellers', 2, 1500),
    ('C01', '358240051111110', 'S', dateadd(day, -5, getdate()), 'D002', 'Kundan Set', 'Desai Jewellers', 1, 38000),
    ('C01', '358240051111110', 'S', getdate(), 'D001', 'Bridal Set', 'Kapoor and Sons', 1, 45000);
